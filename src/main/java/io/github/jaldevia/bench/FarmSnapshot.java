/*
 * Captures a farm area of a ServerLevel into arrays and collections at construction time. Blocks,
 * light and block entities of the box are read cell by cell into flat arrays and a map, and biomes
 * are read at quart resolution. Every chunk overlapping the box is recorded; with a surroundings
 * center, loaded chunks in the square around it are added and every recorded chunk is also copied
 * whole as a ChunkCopy. Whether any ChunkCopy exists switches contains between chunk membership
 * and the box, and that test filters entities and scheduled ticks. The accessors hand out the
 * internal collections themselves.
 */
package io.github.jaldevia.bench;

import io.github.jaldevia.sandbox.SandboxClock;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/**
 * Deep-copied state of the farm area: blocks, light, biomes, block entities, entities (without
 * players and ender pearls) and pending block/fluid ticks. Everything is captured as owned data
 * at snapshot time so the bench can run against a sandbox world.
 *
 * Entity serialization uses the built-in machinery (Entity.save plus TagValueOutput) - no
 * reflection involved.
 */
public final class FarmSnapshot {
    /**
     * The tag holds only saveCustomOnly data; the block entity's data components are kept
     * separately next to it.
     */
    public record BlockEntityData(CompoundTag tag, DataComponentMap components) {}

    /** A structure start referenced by a captured chunk, together with the chunk it starts in. */
    public record StructureData(Structure structure, ChunkPos startChunk, StructureStart start) {}

    private final ResourceKey<Level> dimension;
    private final BoundingBox box;
    private final BlockState[] states;
    /**
     * Light levels per block, stored at the same index as states.
     */
    private final byte[] skyLight;
    private final byte[] blockLight;
    private final Map<BlockPos, BlockEntityData> blockEntities;
    private final List<CompoundTag> entities;
    /**
     * Number of root entities dropped because their vehicle stack held a player or an ender pearl.
     */
    private final int skippedEntities;
    private final BoundingBox biomeBox;
    private final Holder<Biome>[] biomes;
    private final List<ScheduledTick<Block>> blockTicks;
    private final List<ScheduledTick<Fluid>> fluidTicks;
    /**
     * Per chunk, a copy of each structure's set of packed start-chunk positions; chunks without
     * references get no entry.
     */
    private final Map<ChunkPos, Map<Structure, LongSet>> structureReferences = new HashMap<>();
    private final List<StructureData> structureStarts = new ArrayList<>();
    /** Radius in chunks of the square copied around the surroundings center. */
    public static final int SURROUNDINGS_RADIUS = 8;
    private final List<ChunkCopy> chunkCopies = new ArrayList<>();
    /**
     * The chunks overlapping the box and, with a surroundings center, the loaded chunks found
     * around it, in insertion order.
     */
    private final Set<ChunkPos> copiedChunks;
    private final BoundingBox chunkArea;
    /**
     * Stays 0 without a surroundings center.
     */
    private final int missingSurroundings;
    /**
     * Keyed by ChunkPos.pack(), with one entry for each chunk in copiedChunks.
     */
    private final Long2LongMap inhabitedTimes = new Long2LongOpenHashMap();
    private final long gameTime;
    private final long clockTime;

    private FarmSnapshot(ServerLevel source, BoundingBox box, @Nullable ChunkPos surroundingsCenter, ProblemReporter reporter) {
        this.dimension = source.dimension();
        this.box = box;
        this.gameTime = source.getGameTime();
        this.clockTime = SandboxClock.sourceClockTime(source, source.getOverworldClockTime());

        // Spans are inclusive: a box from x 0 to 9, y 0 to 4 and z 0 to 9 gives 10 × 5 × 10 = 500
        // cells per array.
        int volume = box.getXSpan() * box.getYSpan() * box.getZSpan();
        this.states = new BlockState[volume];
        this.skyLight = new byte[volume];
        this.blockLight = new byte[volume];
        this.blockEntities = new HashMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // y, z, x from outer to inner matches the layout of index, so writes run through the
        // arrays in order.
        for (int y = box.minY(); y <= box.maxY(); y++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    pos.set(x, y, z);
                    int index = index(x, y, z);
                    states[index] = source.getBlockState(pos);
                    skyLight[index] = (byte) source.getBrightness(LightLayer.SKY, pos);
                    blockLight[index] = (byte) source.getBrightness(LightLayer.BLOCK, pos);
                    BlockEntity blockEntity = source.getBlockEntity(pos);
                    if (blockEntity != null) {
                        // pos is reused on every step, so the map key must be an immutable copy.
                        blockEntities.put(pos.immutable(), new BlockEntityData(
                                blockEntity.saveCustomOnly(source.registryAccess()),
                                blockEntity.components()));
                    }
                }
            }
        }

        // QuartPos.fromBlock shifts right by 2, so block x -1 becomes quart -1 and blocks 0 to 3
        // become quart 0. The biome box covers every quart cell the block box touches.
        this.biomeBox = new BoundingBox(
                QuartPos.fromBlock(box.minX()), QuartPos.fromBlock(box.minY()), QuartPos.fromBlock(box.minZ()),
                QuartPos.fromBlock(box.maxX()), QuartPos.fromBlock(box.maxY()), QuartPos.fromBlock(box.maxZ()));
        // A block box from x 0 to 9 covers quarts 0 to 2, a span of 3 on that axis.
        this.biomes = new Holder[biomeBox.getXSpan() * biomeBox.getYSpan() * biomeBox.getZSpan()];
        for (int qy = biomeBox.minY(); qy <= biomeBox.maxY(); qy++) {
            for (int qz = biomeBox.minZ(); qz <= biomeBox.maxZ(); qz++) {
                for (int qx = biomeBox.minX(); qx <= biomeBox.maxX(); qx++) {
                    biomes[biomeIndex(qx, qy, qz)] = source.getNoiseBiome(qx, qy, qz);
                }
            }
        }

        // Chunk set: always the slot chunks (inhabitedTime needs their metadata); with a
        // surroundings center, the loaded chunks of the square around it additionally, copied
        // chunk by chunk.
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        // Shifting by 4 floor-divides by 16, so block x -1 falls in chunk -1 and blocks 0 to 15 in
        // chunk 0.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                chunks.add(new ChunkPos(cx, cz));
            }
        }
        int missing = 0;
        if (surroundingsCenter != null) {
            // The square is 2 × 8 + 1 = 17 chunks on a side, 289 slots. Slots already added from
            // the box are not added twice.
            for (int dx = -SURROUNDINGS_RADIUS; dx <= SURROUNDINGS_RADIUS; dx++) {
                for (int dz = -SURROUNDINGS_RADIUS; dz <= SURROUNDINGS_RADIUS; dz++) {
                    ChunkPos chunk = new ChunkPos(surroundingsCenter.x() + dx, surroundingsCenter.z() + dz);
                    // getChunkNow returns only chunks that are already loaded, so the surroundings
                    // never load or generate chunks; empty slots are counted instead.
                    if (source.getChunkSource().getChunkNow(chunk.x(), chunk.z()) != null) {
                        chunks.add(chunk);
                    } else {
                        missing++;
                    }
                }
            }
            // Box chunks are copied too, and they were never checked with getChunkNow.
            for (ChunkPos chunk : chunks) {
                chunkCopies.add(ChunkCopy.capture(source, source.getChunk(chunk.x(), chunk.z())));
            }
        }
        this.missingSurroundings = missing;
        this.copiedChunks = chunks;
        // The extremes give the surroundings block area below: chunks -1 to 1 on x become blocks
        // -16 to 31, across the level's full height.
        int minCx = chunks.stream().mapToInt(ChunkPos::x).min().orElse(0);
        int maxCx = chunks.stream().mapToInt(ChunkPos::x).max().orElse(0);
        int minCz = chunks.stream().mapToInt(ChunkPos::z).min().orElse(0);
        int maxCz = chunks.stream().mapToInt(ChunkPos::z).max().orElse(0);
        // Area for collecting entities/ticks: with a surroundings center the whole copied
        // square, without one just the box.
        this.chunkArea = surroundingsCenter == null ? box
                : new BoundingBox(minCx << 4, source.getMinY(), minCz << 4,
                        (maxCx << 4) + 15, source.getMaxY(), (maxCz << 4) + 15);

        this.entities = new ArrayList<>();
        int skipped = 0;
        // Only roots are queried, so each vehicle stack is handled once, and its passengers are
        // written as part of the root's save.
        for (Entity entity : source.getEntities((Entity) null, AABB.of(chunkArea), e -> !e.isPassenger())) {
            // The query area is a rectangle around the recorded chunks and can include unloaded
            // slots that are not in the set; contains drops entities there.
            if (!contains(entity.blockPosition())) {
                continue;
            }
            // Whole vehicle stacks containing a player or an ender pearl are never copied into
            // the sandbox.
            if (entity.getSelfAndPassengers().anyMatch(FarmSnapshot::mustNotBeCopied)) {
                skipped++;
                continue;
            }
            TagValueOutput output = TagValueOutput.createWithContext(reporter.forChild(entity.problemPath()), source.registryAccess());
            // When save returns false the entity is left out, and it is not counted as skipped.
            if (entity.save(output)) {
                entities.add(output.buildResult());
            }
        }
        this.skippedEntities = skipped;

        // Runs for every recorded chunk, also without a surroundings center, where no ChunkCopy is
        // made.
        for (ChunkPos chunk : chunks) {
            inhabitedTimes.put(chunk.pack(), source.getChunk(chunk.x(), chunk.z()).getInhabitedTime());
            captureStructures(source, chunk);
        }
        // The tick containers are cast to TickCollector. removeIf then filters the collected list
        // in place, so that list must be mutable.
        this.blockTicks = ((TickCollector) source.getBlockTicks()).jaldevia$collect(chunkArea);
        blockTicks.removeIf(tick -> !contains(tick.pos()));
        this.fluidTicks = ((TickCollector) source.getFluidTicks()).jaldevia$collect(chunkArea);
        fluidTicks.removeIf(tick -> !contains(tick.pos()));
    }

    /** Captures a chunk's structure references and, deduplicated, the valid structure starts they point to. */
    private void captureStructures(ServerLevel source, ChunkPos chunkPos) {
        // Reference sets are copied into new LongOpenHashSets, so the snapshot does not share them
        // with the chunk.
        Map<Structure, LongSet> references = new HashMap<>();
        for (Map.Entry<Structure, LongSet> entry : source.getChunk(chunkPos.x(), chunkPos.z()).getAllReferences().entrySet()) {
            references.put(entry.getKey(), new LongOpenHashSet(entry.getValue()));
            for (long key : entry.getValue()) {
                ChunkPos startChunk = ChunkPos.unpack(key);
                // Linear search by structure identity and start chunk, so a start referenced from
                // several chunks is stored once.
                boolean known = structureStarts.stream()
                        .anyMatch(s -> s.structure() == entry.getKey() && s.startChunk().equals(startChunk));
                if (!known) {
                    // The start chunk is fetched only to STRUCTURE_STARTS status and may lie
                    // outside the recorded chunks.
                    StructureStart start = source.getChunk(startChunk.x(), startChunk.z(), ChunkStatus.STRUCTURE_STARTS)
                            .getStartForStructure(entry.getKey());
                    // Null or invalid starts are not stored, but the chunk's reference to them
                    // stays in references.
                    if (start != null && start.isValid()) {
                        structureStarts.add(new StructureData(entry.getKey(), startChunk, start));
                    }
                }
            }
        }
        if (!references.isEmpty()) {
            structureReferences.put(chunkPos, references);
        }
    }

    /** Players and ender pearls are never copied into the sandbox world. */
    private static boolean mustNotBeCopied(Entity entity) {
        return entity instanceof Player || entity instanceof ThrownEnderpearl;
    }

    public static FarmSnapshot capture(ServerLevel source, BoundingBox box, ProblemReporter reporter) {
        return new FarmSnapshot(source, box, null, reporter);
    }

    /** Like capture, but additionally copies the SURROUNDINGS_RADIUS square of loaded chunks around the farm center. */
    public static FarmSnapshot captureWithSurroundings(ServerLevel source, BoundingBox box, ChunkPos center, ProblemReporter reporter) {
        return new FarmSnapshot(source, box, center, reporter);
    }

    /**
     * True inside the copied chunks when there are any, otherwise inside the box. Entities and
     * scheduled ticks are filtered against this.
     */
    public boolean contains(BlockPos pos) {
        // With chunk copies, a whole chunk counts even where the box covers only part of it.
        return chunkCopies.isEmpty() ? box.isInside(pos) : copiedChunks.contains(ChunkPos.containing(pos));
    }

    /**
     * True exactly when a surroundings center was given, because only then are ChunkCopy entries
     * made, at least one per box chunk.
     */
    public boolean realistic() {
        return !chunkCopies.isEmpty();
    }

    public List<ChunkCopy> chunkCopies() {
        return chunkCopies;
    }

    public Set<ChunkPos> copiedChunks() {
        return copiedChunks;
    }

    public BoundingBox chunkArea() {
        return chunkArea;
    }

    /** How many surroundings slots had no loaded chunk. */
    public int missingSurroundings() {
        return missingSurroundings;
    }

    int index(int x, int y, int z) {
        // x varies fastest, then z, then y. For a box from (0,0,0) spanning 10 × 5 × 10, (3,2,4)
        // gives (2 × 10 + 4) × 10 + 3 = 243. Coordinates are not checked against the box.
        return ((y - box.minY()) * box.getZSpan() + (z - box.minZ())) * box.getXSpan() + (x - box.minX());
    }

    private int biomeIndex(int qx, int qy, int qz) {
        return ((qy - biomeBox.minY()) * biomeBox.getZSpan() + (qz - biomeBox.minZ())) * biomeBox.getXSpan() + (qx - biomeBox.minX());
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public BoundingBox box() {
        return box;
    }

    public BlockState state(int x, int y, int z) {
        return states[index(x, y, z)];
    }

    public int skyLight(int x, int y, int z) {
        // Stored values are 0 to 15, so widening the byte to int keeps them unchanged.
        return skyLight[index(x, y, z)];
    }

    public int blockLight(int x, int y, int z) {
        return blockLight[index(x, y, z)];
    }

    public Map<BlockPos, BlockEntityData> blockEntities() {
        return blockEntities;
    }

    /** Saved entity tags of the snapshot. */
    public List<CompoundTag> entities() {
        return entities;
    }

    public int skippedEntities() {
        return skippedEntities;
    }

    /** Biome at quart coordinates (block coords >> 2), or null for coordinates outside the captured biome area. */
    public Holder<Biome> biome(int qx, int qy, int qz) {
        return biomeBox.isInside(qx, qy, qz) ? biomes[biomeIndex(qx, qy, qz)] : null;
    }

    public List<ScheduledTick<Block>> blockTicks() {
        return blockTicks;
    }

    public List<ScheduledTick<Fluid>> fluidTicks() {
        return fluidTicks;
    }

    /** Inhabited time of a captured chunk. */
    public long inhabitedTime(ChunkPos chunk) {
        // A chunk that was not recorded returns the map's default return value, 0 unless changed.
        return inhabitedTimes.get(chunk.pack());
    }

    public Map<ChunkPos, Map<Structure, LongSet>> structureReferences() {
        return structureReferences;
    }

    public List<StructureData> structureStarts() {
        return structureStarts;
    }

    public long gameTime() {
        return gameTime;
    }

    /** Clock time of the source level at snapshot time. */
    public long clockTime() {
        return clockTime;
    }

    /** Counts of the non-air blocks in the snapshot. */
    public Map<Block, Integer> blockCounts() {
        Map<Block, Integer> counts = new HashMap<>();
        // Counts only the box cells, not the blocks of the ChunkCopy chunks.
        for (BlockState state : states) {
            if (!state.isAir()) {
                counts.merge(state.getBlock(), 1, Integer::sum);
            }
        }
        return counts;
    }

    public int volume() {
        // Number of block cells in the box, air included.
        return states.length;
    }
}
