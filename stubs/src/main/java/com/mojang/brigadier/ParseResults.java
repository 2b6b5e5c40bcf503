// Stand-in for Brigadier's parse results: the context parsed so far, where reading stopped, and the failures there.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;
    // For suggestions: the node whose children come next, the node the last parsed one was found under
    // (null when nothing was parsed), where that last one started, and where parsing began.
    final CommandNode<S> next;
    final CommandNode<S> lastParent;
    final int lastStart;
    int begin;

    ParseResults(CommandContextBuilder<S> context, StringReader reader,
                 Map<CommandNode<S>, CommandSyntaxException> exceptions,
                 CommandNode<S> next, CommandNode<S> lastParent, int lastStart) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
        this.next = next;
        this.lastParent = lastParent;
        this.lastStart = lastStart;
    }

    public CommandContextBuilder<S> getContext() { return context; }

    public StringReader getReader() { return reader; }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
