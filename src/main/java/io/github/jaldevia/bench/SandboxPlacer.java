package io.github.jaldevia.bench;

import io.github.jaldevia.sandbox.SandboxClock;
import io.github.jaldevia.sandbox.SandboxLevelData;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * Puts a {@link FarmSnapshot} into a sandbox level at the same coordinates, and clears it out
 * again afterwards. Realistic snapshots are placed chunk by chunk through {@link ChunkCopy};
 * the others block by block from the box.
 */
public final class SandboxPlacer {
    /**
     * Blocks are set as captured: no neighbour updates and no shape updates, so half-placed
     * structures (a door's lower half, a wire next to a missing block) are not broken mid-way.
     */
    private static final int SET_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /** True while place() adds entities, so BenchRun does not count them as spawns. */
    private static boolean placing;

    private SandboxPlacer() {
    }

    public static boolean isPlacing() {
        return placing;
    }

    /**
     * Places the snapshot into {@code sandbox}, which should have been wiped first. Returns the
     * positions whose points of interest are remembered by a placed villager but could not be
     * claimed yet.
     */
    public static List<BlockPos> place(FarmSnapshot snapshot, ServerLevel sandbox, ProblemReporter reporter) {
        // Time first: block entities, brains and ticks hold absolute game times from the source.
        ((SandboxLevelData) sandbox.getLevelData()).setGameTime(snapshot.gameTime());
        SandboxClock.set(sandbox.getServer(), snapshot.clockTime());

        if (snapshot.realistic()) {
            for (ChunkCopy copy : snapshot.chunkCopies()) {
                copy.place(sandbox, sandbox.getChunk(copy.pos().x(), copy.pos().z()));
            }
        } else {
            placeBlocks(snapshot, sandbox);
            placeBiomes(snapshot, sandbox);
            placeLight(snapshot, sandbox);
        }

        for (ChunkPos pos : snapshot.copiedChunks()) {
            LevelChunk chunk = sandbox.getChunk(pos.x(), pos.z());
            chunk.setInhabitedTime(snapshot.inhabitedTime(pos));
            chunk.markUnsaved();
        }
        placeStructures(snapshot, sandbox);

        List<BlockPos> pending = new ArrayList<>();
        placing = true;
        try {
            for (CompoundTag tag : snapshot.entities()) {
                // The callback runs for the vehicle and each passenger, after the blocks and so
                // their points of interest are in place.
                Entity entity = EntityType.loadEntityRecursive(TagValueInput.create(reporter, sandbox.registryAccess(), tag),
                        sandbox, EntitySpawnReason.LOAD, loaded -> {
                            if (loaded instanceof Villager villager) {
                                pending.addAll(moveClaims(snapshot, sandbox, villager));
                            }
                            return loaded;
                        });
                if (entity != null) {
                    sandbox.addFreshEntityWithPassengers(entity);
                }
            }
        } finally {
            placing = false;
        }

        for (ScheduledTick<Block> tick : snapshot.blockTicks()) {
            sandbox.getBlockTicks().schedule(tick);
        }
        for (ScheduledTick<Fluid> tick : snapshot.fluidTicks()) {
            sandbox.getFluidTicks().schedule(tick);
        }
        return pending;
    }

    /** Retries the claims that place() could not make. Returns the positions still unclaimed. */
    public static List<BlockPos> claimPois(ServerLevel sandbox, List<BlockPos> pending) {
        List<BlockPos> left = new ArrayList<>();
        for (BlockPos pos : pending) {
            if (!claim(sandbox, pos)) {
                left.add(pos);
            }
        }
        return left;
    }

    /**
     * Clears the loaded chunks of the square {@code radius} around {@code center}: blocks, block
     * entities, points of interest and light through ChunkCopy.wipe, plus the entities other than
     * players and the pending ticks. Unloaded chunks are skipped, as they hold nothing placed.
     */
    public static void wipe(ServerLevel sandbox, ChunkPos center, int radius) {
        for (int cx = center.x() - radius; cx <= center.x() + radius; cx++) {
            for (int cz = center.z() - radius; cz <= center.z() + radius; cz++) {
                LevelChunk chunk = sandbox.getChunkSource().getChunkNow(cx, cz);
                if (chunk != null) {
                    ChunkCopy.wipe(sandbox, chunk);
                }
            }
        }
        // Entities and ticks only exist in loaded chunks, so one box over the whole square does.
        BoundingBox area = new BoundingBox((center.x() - radius) << 4, sandbox.getMinY(), (center.z() - radius) << 4,
                ((center.x() + radius) << 4) + 15, sandbox.getMaxY(), ((center.z() + radius) << 4) + 15);
        // Players are left alone: the observer and anyone watching the run.
        for (Entity entity : sandbox.getEntities((Entity) null, AABB.of(area), e -> !(e instanceof Player))) {
            if (!entity.isRemoved()) {
                entity.discard();
            }
        }
        sandbox.getBlockTicks().clearArea(area);
        sandbox.getFluidTicks().clearArea(area);
    }

    private static void placeBlocks(FarmSnapshot snapshot, ServerLevel sandbox) {
        BoundingBox box = snapshot.box();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = box.minY(); y <= box.maxY(); y++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    sandbox.setBlock(pos.set(x, y, z), snapshot.state(x, y, z), SET_FLAGS);
                }
            }
        }
        // Setting a block with an entity creates a fresh one, so only its data is loaded here.
        // Data whose block no longer has an entity (an unexpected state) is dropped.
        for (Map.Entry<BlockPos, FarmSnapshot.BlockEntityData> entry : snapshot.blockEntities().entrySet()) {
            BlockEntity blockEntity = sandbox.getBlockEntity(entry.getKey());
            if (blockEntity != null) {
                blockEntity.loadCustomOnly(entry.getValue().tag(), sandbox.registryAccess());
                blockEntity.setComponents(entry.getValue().components());
                blockEntity.setChanged();
            }
        }
    }

    /** Sets every captured biome cell; cells at the box's edge reach past it, as they did in the source. */
    private static void placeBiomes(FarmSnapshot snapshot, ServerLevel sandbox) {
        BoundingBox box = snapshot.box();
        for (int qy = QuartPos.fromBlock(box.minY()); qy <= QuartPos.fromBlock(box.maxY()); qy++) {
            for (int qz = QuartPos.fromBlock(box.minZ()); qz <= QuartPos.fromBlock(box.maxZ()); qz++) {
                for (int qx = QuartPos.fromBlock(box.minX()); qx <= QuartPos.fromBlock(box.maxX()); qx++) {
                    Holder<Biome> biome = snapshot.biome(qx, qy, qz);
                    LevelChunk chunk = sandbox.getChunk(qx >> 2, qz >> 2);
                    int index = chunk.getSectionIndex(QuartPos.toBlock(qy));
                    if (biome != null && index >= 0 && index < chunk.getSections().length) {
                        chunk.getSections()[index].getBiomes().set(qx & 3, qy & 3, qz & 3, biome);
                        chunk.markUnsaved();
                    }
                }
            }
        }
    }

    /**
     * Writes the captured light of the box into each light section it touches. The part of a
     * section outside the box keeps the sandbox's own light.
     */
    private static void placeLight(FarmSnapshot snapshot, ServerLevel sandbox) {
        ThreadedLevelLightEngine light = sandbox.getChunkSource().getLightEngine();
        BoundingBox box = snapshot.box();
        boolean sky = sandbox.dimensionType().hasSkyLight();
        for (int sx = box.minX() >> 4; sx <= box.maxX() >> 4; sx++) {
            for (int sz = box.minZ() >> 4; sz <= box.maxZ() >> 4; sz++) {
                for (int sy = box.minY() >> 4; sy <= box.maxY() >> 4; sy++) {
                    SectionPos section = SectionPos.of(new ChunkPos(sx, sz), sy);
                    light.queueSectionData(LightLayer.BLOCK, section, lightLayer(snapshot, light, LightLayer.BLOCK, section));
                    if (sky) {
                        light.queueSectionData(LightLayer.SKY, section, lightLayer(snapshot, light, LightLayer.SKY, section));
                    }
                }
            }
        }
        light.tryScheduleUpdate();
    }

    private static DataLayer lightLayer(FarmSnapshot snapshot, ThreadedLevelLightEngine light, LightLayer layer, SectionPos section) {
        DataLayer current = light.getLayerListener(layer).getDataLayerData(section);
        // A section without data is open sky (full sky light, no block light), as a wiped one is.
        DataLayer data = current != null ? current.copy() : new DataLayer(layer == LightLayer.SKY ? 15 : 0);
        BoundingBox box = snapshot.box();
        int baseX = section.x() << 4;
        int baseY = section.y() << 4;
        int baseZ = section.z() << 4;
        for (int y = Math.max(box.minY(), baseY); y <= Math.min(box.maxY(), baseY + 15); y++) {
            for (int z = Math.max(box.minZ(), baseZ); z <= Math.min(box.maxZ(), baseZ + 15); z++) {
                for (int x = Math.max(box.minX(), baseX); x <= Math.min(box.maxX(), baseX + 15); x++) {
                    int value = layer == LightLayer.SKY ? snapshot.skyLight(x, y, z) : snapshot.blockLight(x, y, z);
                    data.set(x - baseX, y - baseY, z - baseZ, value);
                }
            }
        }
        return data;
    }

    /**
     * Starts and references are added, not replaced. A start chunk may lie outside the copied
     * chunks, so it is only brought to STRUCTURE_STARTS, as on capture.
     */
    private static void placeStructures(FarmSnapshot snapshot, ServerLevel sandbox) {
        for (FarmSnapshot.StructureData data : snapshot.structureStarts()) {
            sandbox.getChunk(data.startChunk().x(), data.startChunk().z(), ChunkStatus.STRUCTURE_STARTS)
                    .setStartForStructure(data.structure(), data.start());
        }
        for (Map.Entry<ChunkPos, Map<Structure, LongSet>> entry : snapshot.structureReferences().entrySet()) {
            ChunkAccess chunk = sandbox.getChunk(entry.getKey().x(), entry.getKey().z());
            for (Map.Entry<Structure, LongSet> references : entry.getValue().entrySet()) {
                for (long reference : references.getValue()) {
                    chunk.addReferenceForStructure(references.getKey(), reference);
                }
            }
        }
    }

    /**
     * Points the villager's home and job site at the sandbox and claims them there. A claim held
     * in the source is not held in the sandbox, and a memory naming the source dimension would be
     * dropped by the villager. Returns the positions that could not be claimed yet.
     */
    private static List<BlockPos> moveClaims(FarmSnapshot snapshot, ServerLevel sandbox, Villager villager) {
        List<BlockPos> pending = new ArrayList<>();
        for (MemoryModuleType<GlobalPos> memory : List.of(MemoryModuleType.HOME, MemoryModuleType.JOB_SITE)) {
            Optional<GlobalPos> site = villager.getBrain().getMemoryInternal(memory);
            // Sites in another dimension or outside the copy have nothing to claim in the sandbox.
            if (site.isEmpty() || !site.get().dimension().equals(snapshot.dimension()) || !snapshot.contains(site.get().pos())) {
                continue;
            }
            BlockPos pos = site.get().pos();
            villager.getBrain().setMemory(memory, new GlobalPos(sandbox.dimension(), pos));
            if (!claim(sandbox, pos)) {
                pending.add(pos);
            }
        }
        return pending;
    }

    /** Takes a ticket of whatever point of interest is exactly at {@code pos}. */
    private static boolean claim(ServerLevel sandbox, BlockPos pos) {
        return sandbox.getPoiManager().take(type -> true, (type, at) -> at.equals(pos), pos, 1).isPresent();
    }
}
