// Stand-in for Minecraft's DimensionType: light, ceiling, height range and default clock of a dimension.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, Optional<Holder<WorldClock>> defaultClock) {
    /** Where a dimension's files live: the overworld in the root, the others in their own folders. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension == Level.OVERWORLD) return root;
        if (dimension == Level.NETHER) return root.resolve("DIM-1");
        if (dimension == Level.END) return root.resolve("DIM1");
        return root.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
    }
}
