// Stand-in for Minecraft's ChunkAccess: a chunk's sections, structures, heightmaps and inhabited time.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    private final LevelHeightAccessor height;
    protected final LevelChunkSection[] sections;
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, LongSet> references = new HashMap<>();
    private final Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private long inhabitedTime;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, PalettedContainerFactory factory) {
        this.chunkPos = pos;
        this.height = height;
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(factory.createForBlockStates(), factory.createForBiomes());
        }
    }

    @Override
    public int getMinY() {
        return height.getMinY();
    }

    @Override
    public int getHeight() {
        return height.getHeight();
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    /** Block at chunk-local x and z and world y; air outside the height range. */
    public BlockState getBlockState(int x, int y, int z) {
        int index = getSectionIndex(y);
        if (index < 0 || index >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(x & 15, y & 15, z & 15);
    }

    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        int index = Math.max(0, Math.min(sections.length - 1, getSectionIndex(qy << 2)));
        return sections[index].getNoiseBiome(qx & 3, qy & 3, qz & 3);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        // Returns the live map that callers can change, unlike Minecraft, which hands out an
        // unmodifiable view; getAllReferences does the same.
        return starts;
    }

    public @Nullable StructureStart getStartForStructure(Structure structure) {
        return starts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        // Minecraft also marks the chunk unsaved when a start or reference is added.
        starts.put(structure, start);
    }

    public Map<Structure, LongSet> getAllReferences() {
        return references;
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        references.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
    }

    public void setHeightmap(Heightmap.Types type, int[] heights) {
        // Kept as the raw array given, not as a Heightmap that Minecraft updates as blocks change.
        heightmaps.put(type, heights);
    }

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void setInhabitedTime(long inhabitedTime) {
        this.inhabitedTime = inhabitedTime;
    }

    /** The stand-in saves nothing, so there is nothing to mark. */
    public void markUnsaved() {
    }
}
