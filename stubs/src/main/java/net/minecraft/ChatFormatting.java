// Stand-in for Minecraft's chat formatting codes: the colours and formats the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY('8', 0x555555), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA), GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF), RED('c', 0xFF5555), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    BOLD('l', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public char getChar() { return code; }

    /** RGB colour, null for a format. */
    public Integer getColor() { return color; }

    public boolean isColor() { return color != null; }
}
