// Stand-in for Brigadier's suggestion: one completion text.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    Suggestion(String text) { this.text = text; }

    public String getText() { return text; }
}
