// Stand-in for Minecraft's LevelChunkSection: the blocks and biomes of a 16^3 section.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        states.count((state, count) -> {
            if (!state.isAir()) nonEmptyBlockCount += count;
        });
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    /**
     * Only the non-air count is kept up here; Minecraft's section also updates its counts of
     * randomly ticking blocks and fluids.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.get(x, y, z);
        states.set(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }
}
