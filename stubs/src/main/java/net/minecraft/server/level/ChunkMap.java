// Stand-in for Minecraft's ChunkMap: the loaded chunks, player proximity checks and entity tracking.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class ChunkMap {
    /** Blocks within which a player sees an entity. */
    private static final double TRACKING_RANGE = 160;
    private final ServerLevel level;
    final DistanceManager distanceManager = new DistanceManager(this);
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    /** Chunks that were unloaded, kept in memory as the stand-in saves nothing to disk. */
    private final Long2ObjectMap<LevelChunk> unloaded = new Long2ObjectOpenHashMap<>();
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    protected @Nullable ChunkHolder getVisibleChunkIfPresent(long chunkPos) {
        return visibleChunkMap.get(chunkPos);
    }

    LevelChunk load(long chunkPos) {
        ChunkHolder holder = visibleChunkMap.get(chunkPos);
        if (holder != null) return holder.getTickingChunk();
        LevelChunk chunk = unloaded.remove(chunkPos);
        if (chunk == null) chunk = new LevelChunk(level, ChunkPos.unpack(chunkPos));
        visibleChunkMap.put(chunkPos, new ChunkHolder(chunk));
        return chunk;
    }

    /** Loads the chunks that are held and unloads the rest. */
    void updateChunks(int simulationDistance) {
        LongSet held = distanceManager.heldChunks(simulationDistance);
        // Chunks leave as soon as nothing holds them; Minecraft lets ticket levels fade and
        // unloads later.
        visibleChunkMap.long2ObjectEntrySet().removeIf(entry -> {
            if (held.contains(entry.getLongKey())) return false;
            unloaded.put(entry.getLongKey(), entry.getValue().getTickingChunk());
            return true;
        });
        held.forEach(this::load);
    }

    /** The players whose presence loads chunks and counts for spawning. */
    List<ServerPlayer> chunkPlayers() {
        return level.players().stream().filter(player -> !skipPlayer(player)).toList();
    }

    public void collectSpawningChunks(List<LevelChunk> output) {
        for (ChunkHolder holder : visibleChunkMap.values()) {
            LevelChunk chunk = holder.getTickingChunk();
            if (anyPlayerCloseEnoughForSpawning(chunk.getPos())) output.add(chunk);
        }
    }

    public boolean anyPlayerCloseEnoughForSpawning(ChunkPos pos) {
        return !getPlayersCloseForSpawning(pos).isEmpty();
    }

    /** Players within 128 blocks of the chunk's centre, horizontally. */
    public List<ServerPlayer> getPlayersCloseForSpawning(ChunkPos pos) {
        double x = pos.getMinBlockX() + 8;
        double z = pos.getMinBlockZ() + 8;
        return chunkPlayers().stream().filter(player -> {
            double dx = player.getX() - x;
            double dz = player.getZ() - z;
            return dx * dx + dz * dz < 128 * 128;
        }).toList();
    }

    boolean skipPlayer(ServerPlayer player) {
        return player.isSpectator() && !level.getGameRules().get(GameRules.SPECTATORS_GENERATE_CHUNKS);
    }

    public boolean anyPlayerCloseEnoughTo(BlockPos pos, int maxDistance) {
        Vec3 center = Vec3.atCenterOf(pos);
        return chunkPlayers().stream().anyMatch(player -> player.position().distanceTo(center) < maxDistance);
    }

    /** Entity tracking: which players are sent each entity. */
    protected void tick() {
        seenBy.keySet().removeIf(Entity::isRemoved);
        for (Entity entity : level.getAllEntities()) {
            Set<ServerPlayer> viewers = new HashSet<>();
            for (ServerPlayer player : level.players()) {
                // Every entity uses one range of 160 blocks, measured in three dimensions;
                // Minecraft measures horizontally and takes each entity type's own range, capped
                // by the view distance.
                if (player != entity && player.position().distanceTo(entity.position()) < TRACKING_RANGE) viewers.add(player);
            }
            seenBy.put(entity, viewers);
        }
    }

    public Set<ServerPlayer> getPlayersSeeing(Entity entity) {
        return seenBy.getOrDefault(entity, Set.of());
    }
}
