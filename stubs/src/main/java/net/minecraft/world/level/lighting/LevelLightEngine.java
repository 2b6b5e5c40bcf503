// Stand-in for Minecraft's light engine: stored light per section and layer, no propagation.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

public class LevelLightEngine {
    private final LevelHeightAccessor level;
    private final boolean hasSkyLight;
    protected final Map<LightLayer, Long2ObjectMap<DataLayer>> storage = new EnumMap<>(LightLayer.class);

    public LevelLightEngine(LevelHeightAccessor level, boolean hasSkyLight) {
        this.level = level;
        this.hasSkyLight = hasSkyLight;
        for (LightLayer layer : LightLayer.values()) storage.put(layer, new Long2ObjectOpenHashMap<>());
    }

    /** One section more below and above the blocks, as light reaches past them. */
    public int getLightSectionCount() {
        return level.getSectionsCount() + 2;
    }

    public int getMinLightSection() {
        return level.getMinSectionY() - 1;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Long2ObjectMap<DataLayer> sections = storage.get(layer);
        // Sections without data are dark, except open sky in a level that has it.
        int missing = layer == LightLayer.SKY && hasSkyLight ? 15 : 0;
        return new LayerLightEventListener() {
            @Override
            public @Nullable DataLayer getDataLayerData(SectionPos section) {
                return sections.get(section.asLong());
            }

            @Override
            public int getLightValue(BlockPos pos) {
                DataLayer data = sections.get(SectionPos.of(pos).asLong());
                return data == null ? missing : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
            }
        };
    }
}
