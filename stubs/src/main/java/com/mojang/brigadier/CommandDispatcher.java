// Stand-in for Brigadier's command dispatcher: parses and runs registered command trees, and suggests completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.BuiltInExceptionProvider;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Parses command text against a tree of nodes, keeping the branch that reads furthest, then runs
 * that branch's command or completes the word at the cursor; unlike Brigadier, execute runs one
 * command directly, with no forks, redirect modifiers or result consumer.
 */
public class CommandDispatcher<S> {
    private static final BuiltInExceptionProvider ERRORS = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the command, merging into a registered one of the same name, and returns the node in the tree. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Brigadier returns the newly built node; this stub returns the node now in the tree,
        // which is the earlier one when the names merged.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        int begin = command.getCursor();
        ParseResults<S> result = parseChildren(root, command, new CommandContextBuilder<>(source), null, begin);
        result.begin = begin;
        return result;
    }

    /**
     * Parses the next word(s) as one of parent's usable children: the literal that matches, else each argument child.
     * Of several successful branches the one that read furthest wins (the first on a tie).
     */
    private ParseResults<S> parseChildren(CommandNode<S> parent, StringReader in, CommandContextBuilder<S> context,
                                          CommandNode<S> lastParent, int lastStart) {
        int start = in.getCursor();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : candidates(parent, in, context.getSource())) {
            StringReader reader = new StringReader(in.getString());
            reader.setCursor(start);
            CommandContextBuilder<S> branch = context.copy();
            try {
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    branch.withArgument(child.getName(), new ParsedArgument<>(argument.getType().parse(reader)));
                } else {
                    reader.setCursor(start + child.getName().length());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw ERRORS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            branch.withCommand(child.getCommand());
            // A redirect continues with the target's children, keeping the arguments parsed so far.
            CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseChildren(next, reader, branch, parent, start);
            } else {
                result = new ParseResults<>(branch, reader, Map.of(), next, parent, start);
            }
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(context, in, errors, parent, lastParent, lastStart);
    }

    private List<CommandNode<S>> candidates(CommandNode<S> parent, StringReader in, S source) {
        String text = in.getString();
        int cursor = in.getCursor();
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode) {
                int end = cursor + child.getName().length();
                if (text.startsWith(child.getName(), cursor) && (end == text.length() || text.charAt(end) == ' ')) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw (parse.lastParent == null ? ERRORS.dispatcherUnknownCommand() : ERRORS.dispatcherUnknownArgument())
                .createWithContext(reader);
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw ERRORS.dispatcherUnknownCommand().createWithContext(reader);
        }
        return command.run(parse.getContext().build(reader.getString()));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /** Completions for the word at the cursor: matching literals and the suggestions of argument children. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        String input = parse.getReader().getString().substring(0, cursor);
        StringReader reader = new StringReader(input);
        reader.setCursor(parse.begin);
        S source = parse.getContext().getSource();
        ParseResults<S> upTo = parse(reader, source);
        StringReader stop = upTo.getReader();
        // A word that was read to the very end may still be being typed: complete it among its siblings.
        boolean inLast = !stop.canRead() && upTo.lastParent != null;
        CommandNode<S> parent = inLast ? upTo.lastParent : upTo.next;
        int start = inLast ? upTo.lastStart : stop.getCursor() + (stop.canRead() && stop.peek() == ' ' ? 1 : 0);
        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        CommandContext<S> context = upTo.getContext().build(input);
        SuggestionsBuilder all = new SuggestionsBuilder(input, start);
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    // Each argument's future is joined at once and only the text is kept, whereas
                    // Brigadier merges the futures and keeps tooltips.
                    for (Suggestion s : argument.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList()) {
                        all.suggest(s.getText());
                    }
                } catch (CommandSyntaxException | CompletionException ignored) {
                    // An argument that cannot suggest here adds nothing.
                }
            } else if (child.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                all.suggest(child.getName());
            }
        }
        return all.buildFuture();
    }
}
