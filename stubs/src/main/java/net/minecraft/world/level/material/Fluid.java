// Stand-in for Minecraft's Fluid: a fluid type for scheduled fluid ticks.
package net.minecraft.world.level.material;

public final class Fluid {
}
