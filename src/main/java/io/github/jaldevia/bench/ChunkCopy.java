/*
 * Holds an owned copy of one loaded chunk's block and biome sections, light layers, block-entity
 * tags and inhabited time, and can write that copy into a chunk of another level. capture runs the
 * private constructor against a source chunk. place then replaces the target's sections and
 * recomputes light sources and heightmaps. Next it queues the copied light layers on the sandbox
 * light engine and rechecks poi against the new blocks. Last, it reloads block entities and
 * restores inhabited time. wipe follows the same order of steps, but with empty block sections, no
 * block light and full sky light.
 */
package io.github.jaldevia.bench;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/**
 * Captured state of one chunk, deep-copied off a loaded chunk. The same class both captures the
 * copies and materializes them into the sandbox world (PalettedContainer.copy for blocks and
 * biomes, DataLayer.copy for light).
 *
 * <p>Structure references are not copied here; FarmSnapshot copies the structure starts
 * separately.
 */
public final class ChunkCopy {
    private final ChunkPos pos;
    /**
     * One entry per chunk section, indexed like getSections(); states and biomes always have the
     * same length.
     */
    private final PalettedContainer<BlockState>[] states;
    private final PalettedContainer<Holder<Biome>>[] biomes;
    /**
     * Length comes from the light engine's getLightSectionCount, not from the chunk's section
     * count. A null entry means the engine held no data for that section.
     */
    private final @Nullable DataLayer[] blockLight;
    private final @Nullable DataLayer[] skyLight;
    /**
     * Tags come from saveWithFullMetadata, so each one carries the position that place reads back
     * with getPosFromTag.
     */
    private final List<CompoundTag> blockEntities = new ArrayList<>();
    private final long inhabitedTime;

    @SuppressWarnings("unchecked")
    private ChunkCopy(ServerLevel source, LevelChunk chunk) {
        this.pos = chunk.getPos();
        LevelChunkSection[] sections = chunk.getSections();
        this.states = new PalettedContainer[sections.length];
        this.biomes = new PalettedContainer[sections.length];
        for (int i = 0; i < sections.length; i++) {
            // copy() gives the capture its own containers, so later edits to the live chunk do not
            // reach it.
            this.states[i] = sections[i].getStates().copy();
            this.biomes[i] = sections[i].getBiomes().copy();
        }
        LevelLightEngine light = source.getChunkSource().getLightEngine();
        int lightSections = light.getLightSectionCount();
        this.blockLight = new DataLayer[lightSections];
        this.skyLight = new DataLayer[lightSections];
        for (int i = 0; i < lightSections; i++) {
            // Light index i maps to section Y getMinLightSection() + i. place uses the same
            // mapping on the sandbox engine, so layers line up only when both engines share that
            // minimum.
            SectionPos section = SectionPos.of(pos, light.getMinLightSection() + i);
            // getDataLayerData may return null; the copy helper keeps that null instead of
            // copying.
            blockLight[i] = copy(light.getLayerListener(LightLayer.BLOCK).getDataLayerData(section));
            skyLight[i] = copy(light.getLayerListener(LightLayer.SKY).getDataLayerData(section));
        }
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            blockEntities.add(blockEntity.saveWithFullMetadata(source.registryAccess()));
        }
        this.inhabitedTime = chunk.getInhabitedTime();
    }

    /** Deep-copies the chunk's blocks, light, biomes and block entities. */
    public static ChunkCopy capture(ServerLevel source, LevelChunk chunk) {
        return new ChunkCopy(source, chunk);
    }

    private static @Nullable DataLayer copy(@Nullable DataLayer layer) {
        return layer == null ? null : layer.copy();
    }

    public ChunkPos pos() {
        return pos;
    }

    /**
     * Materializes the copy into {@code target}. Block entities are recreated from their saved
     * tags and linked to the chunk; poi and light are rebuilt the same way wipe() does it.
     */
    public void place(ServerLevel sandbox, LevelChunk target) {
        // blocks + biomes
        LevelChunkSection[] targetSections = target.getSections();
        // Bounded by both lengths, so only the common sections are written. Each placement gets
        // fresh copies, so the same ChunkCopy can be placed more than once without two targets
        // sharing containers.
        for (int i = 0; i < targetSections.length && i < states.length; i++) {
            targetSections[i] = new LevelChunkSection(states[i].copy(), biomes[i].copy());
        }
        // Light sources and heightmaps were derived from the old blocks, so they are recomputed
        // before the light engine runs.
        target.initializeLightSources();
        Heightmap.primeHeightmaps(target, ChunkStatus.FULL.heightmapsAfter());

        // light: only section-aligned whole-section operations
        ThreadedLevelLightEngine light = sandbox.getChunkSource().getLightEngine();
        light.retainData(pos, true);
        for (int i = 0; i < blockLight.length; i++) {
            SectionPos section = SectionPos.of(pos, light.getMinLightSection() + i);
            light.queueSectionData(LightLayer.BLOCK, section, copy(blockLight[i]));
            // In a dimension without sky light, the captured sky layers are never queued.
            if (sandbox.dimensionType().hasSkyLight()) {
                light.queueSectionData(LightLayer.SKY, section, copy(skyLight[i]));
            }
        }
        // Queued layers first, then initializeLight and lightChunk, then tryScheduleUpdate to run
        // the queued light work.
        light.initializeLight(target, true);
        light.lightChunk(target, true);
        light.tryScheduleUpdate();

        // poi: rebuild from the copied sections
        PoiManager poi = sandbox.getPoiManager();
        // Section Y here comes from getSectionYFromSectionIndex, while the light loop counts up
        // from the engine's minimum light section.
        for (int i = 0; i < targetSections.length; i++) {
            poi.checkConsistencyWithBlocks(SectionPos.of(pos, target.getSectionYFromSectionIndex(i)), targetSections[i]);
        }

        // block entities (saved-tag deep copies)
        for (CompoundTag tag : blockEntities) {
            // loadStatic gets the block state already placed at that position, so sections must be
            // written before this loop; a null result is skipped.
            BlockPos blockPos = BlockEntity.getPosFromTag(pos, tag);
            BlockEntity blockEntity = BlockEntity.loadStatic(blockPos, target.getBlockState(blockPos), tag, sandbox.registryAccess());
            if (blockEntity != null) {
                target.addAndRegisterBlockEntity(blockEntity);
            }
        }

        target.setInhabitedTime(inhabitedTime);
        target.markUnsaved();
    }

    /**
     * Clears the chunk: removes all block entities and poi and turns every section to air. Air
     * gets full sky light and no block light. Block ticks are not removed here.
     */
    public static void wipe(ServerLevel sandbox, LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        // Iterates a copy of the keys, because removeBlockEntity changes the map being read.
        for (BlockPos blockPos : new ArrayList<>(chunk.getBlockEntities().keySet())) {
            chunk.removeBlockEntity(blockPos);
        }
        PoiManager poi = sandbox.getPoiManager();
        // Every poi position in the chunk, whatever its type or occupancy, is gathered into a list
        // first and only then removed.
        poi.getInChunk(type -> true, pos, PoiManager.Occupancy.ANY).map(PoiRecord::getPos).toList().forEach(poi::remove);

        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            // Sections that are already all air stay as they are. Others get a fresh empty block
            // container but keep their biome container.
            if (!sections[i].hasOnlyAir()) {
                sections[i] = new LevelChunkSection(sandbox.palettedContainerFactory().createForBlockStates(), sections[i].getBiomes());
            }
        }
        chunk.initializeLightSources();
        Heightmap.primeHeightmaps(chunk, ChunkStatus.FULL.heightmapsAfter());

        ThreadedLevelLightEngine light = sandbox.getChunkSource().getLightEngine();
        light.retainData(pos, true);
        // Unlike place, this writes every section the engine has, not only as many as were
        // captured.
        for (int i = 0; i < light.getLightSectionCount(); i++) {
            SectionPos section = SectionPos.of(pos, light.getMinLightSection() + i);
            light.queueSectionData(LightLayer.BLOCK, section, null);
            if (sandbox.dimensionType().hasSkyLight()) {
                light.queueSectionData(LightLayer.SKY, section, new DataLayer(15));
            }
        }
        light.initializeLight(chunk, true);
        light.lightChunk(chunk, true);
        light.tryScheduleUpdate();
        chunk.markUnsaved();
    }
}
