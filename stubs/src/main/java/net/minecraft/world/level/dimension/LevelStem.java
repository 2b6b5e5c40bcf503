// Stand-in for Minecraft's LevelStem: a dimension's type and default biome.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public record LevelStem(Holder<DimensionType> type, Holder<Biome> biome) {}
