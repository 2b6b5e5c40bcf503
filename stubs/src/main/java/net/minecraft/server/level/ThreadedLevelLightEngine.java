// Stand-in for Minecraft's server light engine: queued section data is applied on the next update.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    private final List<Runnable> pending = new ArrayList<>();
    private final List<Runnable> waiting = new ArrayList<>();

    public ThreadedLevelLightEngine(LevelHeightAccessor level, boolean hasSkyLight) {
        super(level, hasSkyLight);
    }

    /** Data is never dropped here, so there is nothing to retain. */
    public void retainData(ChunkPos pos, boolean retain) {
    }

    /** Queues the section's data; null removes it. */
    public void queueSectionData(LightLayer layer, SectionPos section, @Nullable DataLayer data) {
        long key = section.asLong();
        pending.add(() -> {
            if (data == null) storage.get(layer).remove(key);
            else storage.get(layer).put(key, data);
        });
    }

    /** Stand-in blocks emit no light and nothing propagates, so the queued data is the light. */
    public void initializeLight(ChunkAccess chunk, boolean lightEnabled) {
    }

    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lit) {
        return waitFor(chunk);
    }

    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        return waitFor(null);
    }

    private <T> CompletableFuture<T> waitFor(T value) {
        CompletableFuture<T> future = new CompletableFuture<>();
        if (pending.isEmpty()) future.complete(value);
        else waiting.add(() -> future.complete(value));
        return future;
    }

    /** Applies every queued task, then completes the futures waiting for them. */
    public void tryScheduleUpdate() {
        List<Runnable> tasks = new ArrayList<>(pending);
        pending.clear();
        tasks.forEach(Runnable::run);
        List<Runnable> done = new ArrayList<>(waiting);
        waiting.clear();
        done.forEach(Runnable::run);
    }
}
