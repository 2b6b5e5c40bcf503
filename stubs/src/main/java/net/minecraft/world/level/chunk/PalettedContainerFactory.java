// Stand-in for Minecraft's PalettedContainerFactory: new block (16^3) and biome (4^3) containers.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record PalettedContainerFactory(Holder<Biome> defaultBiome) {
    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(4, Blocks.AIR.defaultBlockState());
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(2, defaultBiome);
    }
}
