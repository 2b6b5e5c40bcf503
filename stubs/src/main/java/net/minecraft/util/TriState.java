// Stand-in for Minecraft's three-valued answer (yes, no, undecided).
package net.minecraft.util;

public enum TriState {
    TRUE, FALSE, DEFAULT;

    public boolean toBoolean(boolean fallback) {
        return this == DEFAULT ? fallback : this == TRUE;
    }
}
