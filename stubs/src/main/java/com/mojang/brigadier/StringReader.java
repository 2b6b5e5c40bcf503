// Stand-in for Brigadier's string reader: a cursor over the command text with typed reads.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.BuiltInExceptionProvider;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A cursor over a fixed string; each read moves the cursor past the characters it took.
 */
public class StringReader {
    private static final BuiltInExceptionProvider ERRORS = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public boolean canRead(int length) { return cursor + length <= string.length(); }

    public boolean canRead() { return canRead(1); }

    public char peek() { return string.charAt(cursor); }

    public char peek(int offset) { return string.charAt(cursor + offset); }

    public char read() { return string.charAt(cursor++); }

    public void skip() { cursor++; }

    public String getRemaining() { return string.substring(cursor); }

    public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }

    private String readWhile(boolean number) {
        int start = cursor;
        while (canRead() && (number ? isAllowedNumber(peek()) : isUnquoted(peek()))) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readWhile(true);
        if (number.isEmpty()) {
            throw ERRORS.readerExpectedInt().createWithContext(this);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw ERRORS.readerInvalidInt().createWithContext(this, number);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readWhile(true);
        if (number.isEmpty()) {
            throw ERRORS.readerExpectedDouble().createWithContext(this);
        }
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw ERRORS.readerInvalidDouble().createWithContext(this, number);
        }
    }

    private static boolean isUnquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() { return readWhile(false); }

    /** A string in double or single quotes, or else an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"' && peek() != '\'') {
            return readUnquotedString();
        }
        char quote = read();
        int start = cursor;
        // Unlike Brigadier, a backslash is no escape here: the string ends at the first matching
        // quote.
        while (canRead()) {
            if (read() == quote) {
                return string.substring(start, cursor - 1);
            }
        }
        throw ERRORS.readerExpectedEndOfQuote().createWithContext(this);
    }
}
