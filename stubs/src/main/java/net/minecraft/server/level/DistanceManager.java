// Stand-in for Minecraft's DistanceManager: tickets and players decide which chunks stay loaded.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public final class DistanceManager {
    /** Chunk radius around a player in which natural spawning happens. */
    private static final int SPAWN_RANGE = 8;
    private final List<Ticket> tickets = new ArrayList<>();
    private final ChunkMap chunkMap;

    DistanceManager(ChunkMap chunkMap) {
        this.chunkMap = chunkMap;
    }

    record Ticket(TicketType type, ChunkPos pos, int radius) {}

    void addTicket(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
    }

    void removeTicket(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    /** The chunks that tickets and the players' simulation distance hold. */
    LongSet heldChunks(int simulationDistance) {
        LongSet held = new LongLinkedOpenHashSet();
        for (Ticket ticket : tickets) square(held, ticket.pos(), ticket.radius());
        for (ServerPlayer player : chunkMap.chunkPlayers()) square(held, ChunkPos.containing(player.blockPosition()), simulationDistance);
        return held;
    }

    /** How many chunks lie within spawning range of a player, for the mob cap. */
    public int getNaturalSpawnChunkCount() {
        LongSet chunks = new LongLinkedOpenHashSet();
        for (ServerPlayer player : chunkMap.chunkPlayers()) square(chunks, ChunkPos.containing(player.blockPosition()), SPAWN_RANGE);
        return chunks.size();
    }

    static void square(LongSet into, ChunkPos center, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) into.add(ChunkPos.pack(center.x() + x, center.z() + z));
        }
    }
}
