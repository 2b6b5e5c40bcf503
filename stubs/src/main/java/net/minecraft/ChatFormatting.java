// Stand-in for Minecraft's chat formatting codes: the colours and formats the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GOLD, GRAY, GREEN, AQUA, RED, YELLOW, WHITE, BOLD;

    public boolean isColor() {
        return this != BOLD;
    }
}
