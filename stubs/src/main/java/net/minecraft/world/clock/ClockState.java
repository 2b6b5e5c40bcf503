// Stand-in for Minecraft's ClockState: one clock's time as sent to players.
package net.minecraft.world.clock;

public record ClockState(long totalTicks, float partialTick, boolean paused) {}
