// Stand-in for Brigadier's built-in syntax errors of the reader, the argument types and the dispatcher.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Holds each built-in error kind in a final field behind a getter; in Brigadier,
 * BuiltInExceptionProvider is an interface, implemented by the class BuiltInExceptions, and it
 * offers many more kinds.
 */
public class BuiltInExceptionProvider {
    private final Dynamic2CommandExceptionType integerTooLow = new Dynamic2CommandExceptionType(
        (found, min) -> new LiteralMessage("Integer must not be less than " + min + ", found " + found));
    private final Dynamic2CommandExceptionType integerTooHigh = new Dynamic2CommandExceptionType(
        (found, max) -> new LiteralMessage("Integer must not be more than " + max + ", found " + found));
    private final SimpleCommandExceptionType expectedInt = simple("Expected integer");
    private final DynamicCommandExceptionType invalidInt = dynamic("Invalid integer '", "'");
    private final SimpleCommandExceptionType expectedDouble = simple("Expected double");
    private final DynamicCommandExceptionType invalidDouble = dynamic("Invalid double '", "'");
    private final SimpleCommandExceptionType expectedEndOfQuote = simple("Unclosed quoted string");
    /**
     * Brigadier's own text for this error is "Unknown command".
     */
    private final SimpleCommandExceptionType unknownCommand = simple("Unknown or incomplete command");
    private final SimpleCommandExceptionType unknownArgument = simple("Incorrect argument for command");
    private final SimpleCommandExceptionType expectedSeparator =
        simple("Expected whitespace to end one argument, but found trailing data");

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String before, String after) {
        return new DynamicCommandExceptionType(value -> new LiteralMessage(before + value + after));
    }

    public Dynamic2CommandExceptionType integerTooLow() { return integerTooLow; }
    public Dynamic2CommandExceptionType integerTooHigh() { return integerTooHigh; }
    public SimpleCommandExceptionType readerExpectedInt() { return expectedInt; }
    public DynamicCommandExceptionType readerInvalidInt() { return invalidInt; }
    public SimpleCommandExceptionType readerExpectedDouble() { return expectedDouble; }
    public DynamicCommandExceptionType readerInvalidDouble() { return invalidDouble; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return expectedEndOfQuote; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return unknownCommand; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return unknownArgument; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return expectedSeparator; }
}
