// Stand-in for Minecraft's ServerChunkCache: chunk loading, tickets, the light engine and chunk ticking.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final ThreadedLevelLightEngine lightEngine;
    private NaturalSpawner.@Nullable SpawnState lastSpawnState;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.lightEngine = new ThreadedLevelLightEngine(level, level.dimensionType().hasSkyLight());
    }

    public @Nullable LevelChunk getChunkNow(int x, int z) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(x, z));
        return holder == null ? null : holder.getTickingChunk();
    }

    /** The chunk, loaded now if needed; it stays loaded while a ticket or player holds it. */
    public LevelChunk getChunk(int x, int z) {
        return chunkMap.load(ChunkPos.pack(x, z));
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        chunkMap.distanceManager.addTicket(type, pos, radius);
        // The ticket's own chunks load at once; the others are unaffected by a new ticket.
        LongSet chunks = new LongOpenHashSet();
        DistanceManager.square(chunks, pos, radius);
        chunks.forEach(chunkMap::load);
    }

    /** Loads the chunks around a player who joined or moved. */
    public void move(ServerPlayer player) {
        // The player argument is ignored: every held chunk is recomputed, as on each tick.
        updateChunks();
    }

    private void updateChunks() {
        chunkMap.updateChunks(level.getServer().getPlayerList().getSimulationDistance());
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        chunkMap.distanceManager.removeTicket(type, pos, radius);
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public NaturalSpawner.@Nullable SpawnState getLastSpawnState() {
        return lastSpawnState;
    }

    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        updateChunks();
        if (tickChunks) tickChunks();
        lightEngine.tryScheduleUpdate();
        chunkMap.tick();
    }

    private void tickChunks() {
        int spawnChunks = chunkMap.distanceManager.getNaturalSpawnChunkCount();
        lastSpawnState = NaturalSpawner.createState(spawnChunks, level.getAllEntities());
        List<LevelChunk> chunks = new ArrayList<>();
        chunkMap.collectSpawningChunks(chunks);
        for (LevelChunk chunk : chunks) {
            if (chunkMap.anyPlayerCloseEnoughForSpawning(chunk.getPos())) {
                NaturalSpawner.spawnForChunk(level, chunk, lastSpawnState);
            }
            // The random tick speed is fixed at 3 here, where Minecraft passes the randomTickSpeed
            // game rule.
            level.tickChunk(chunk, 3);
        }
    }
}
