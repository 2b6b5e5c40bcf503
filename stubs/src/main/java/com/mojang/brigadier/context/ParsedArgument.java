// Stand-in for Brigadier's parsed argument: the value an argument type read from the input.
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final T result;

    public ParsedArgument(T result) { this.result = result; }

    public T getResult() { return result; }
}
