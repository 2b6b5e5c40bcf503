// Stand-in for Minecraft's Biome: a registered biome with no climate or features.
package net.minecraft.world.level.biome;

public final class Biome {
}
