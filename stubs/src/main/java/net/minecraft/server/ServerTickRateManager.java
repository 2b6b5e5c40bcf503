// Stand-in for Minecraft's ServerTickRateManager: the stand-in always ticks at the normal rate.
package net.minecraft.server;

public final class ServerTickRateManager {
    /** The stand-in has no /tick command, so it never freezes or sprints. */
    public boolean runsNormally() {
        return true;
    }
}
