// Stand-in for Minecraft's WorldClock: a registered clock, loaded from data.
package net.minecraft.world.clock;

public final class WorldClock {
}
