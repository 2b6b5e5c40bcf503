// Stand-in for Minecraft's per-layer light view: stored section data and the value at a block.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

public interface LayerLightEventListener {
    @Nullable DataLayer getDataLayerData(SectionPos section);

    int getLightValue(BlockPos pos);
}
