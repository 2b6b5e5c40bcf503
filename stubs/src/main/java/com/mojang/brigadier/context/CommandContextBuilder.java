// Stand-in for Brigadier's context builder: collects arguments and the command while the input is parsed.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private Command<S> command;

    public CommandContextBuilder(S source) { this.source = source; }

    public S getSource() { return source; }

    public Command<S> getCommand() { return command; }

    /**
     * Returns nothing here, while Brigadier's withArgument and withCommand return the builder so
     * that calls can be chained.
     */
    public void withArgument(String name, ParsedArgument<S, ?> argument) { arguments.put(name, argument); }

    public void withCommand(Command<S> command) { this.command = command; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.command = command;
        return copy;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments));
    }
}
