package io.github.jaldevia.sandbox;

import com.mojang.authlib.GameProfile;

import io.github.jaldevia.JaldeVia;

import java.util.List;
import java.util.UUID;
import java.util.function.LongConsumer;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.phys.Vec3;

/**
 * JaldeVia's stand-in for a player: a {@link FakePlayer} at a fixed position in a sandbox
 * level that keeps the chunks around it loaded and answers the proximity questions vanilla
 * asks about players.
 */
public final class Observer {
  /** Chunk radius around the observer that is considered for natural spawning. */
  private static final int SPAWN_CHUNK_RANGE = 8;

  /**
   * The fixed UUID and name give every observer the same profile, across levels and across server
   * restarts.
   */
  private static final GameProfile PROFILE =
      new GameProfile(
          UUID.fromString("6f3a7c1e-2b4d-4e8f-9a51-0c2d3e4f5a6b"), "JaldeVia-AFK");

  private final ServerLevel level;
  private final Vec3 position;
  private final ChunkPos chunk;
  private final FakePlayer player;
  private final int ticketRadius;

  private boolean released;

  public Observer(ServerLevel level, Vec3 position, int simulationDistance) {
    this.level = level;
    this.position = position;
    // Block then chunk, so negative coordinates floor: x = -0.5 is block -1, which is chunk -1.
    chunk = ChunkPos.containing(BlockPos.containing(position));
    player = FakePlayer.get(level, PROFILE);
    player.setPos(position.x, position.y, position.z);

    // Keep the chunks around the dummy loaded.
    this.ticketRadius = Math.min(33, simulationDistance + 2);
    // The radius is simulation distance plus 2, capped at 33: 10 gives 12 and 40 gives 33.
    // release() removes the ticket with this same chunk and radius.
    level
        .getChunkSource()
        .addTicketWithRadius(JaldeVia.OBSERVER_TICKET, this.chunk, this.ticketRadius);
  }

  /** Drops the chunk ticket; later calls do nothing. */
  public void release() {
    // The flag keeps the ticket from being removed more than once for its single add.
    if (!released) {
      released = true;
      level
          .getChunkSource()
          .removeTicketWithRadius(JaldeVia.OBSERVER_TICKET, chunk, ticketRadius);
    }
  }

  public ServerLevel level() {
    return level;
  }

  public Vec3 position() {
    return position;
  }

  public ChunkPos chunk() {
    return chunk;
  }

  public ServerPlayer player() {
    return player;
  }

  /**
   * Squared distance, so compare it against squared limits.
   */
  public double distanceSqr(double x, double y, double z) {
    return position.distanceToSqr(x, y, z);
  }

  // --- Natural mob spawning ---------------------------------------------------------------

  /** Whether the centre of the chunk lies within 128 blocks of the observer horizontally. */
  public boolean isCloseForSpawning(ChunkPos pos) {
    // Block coordinate of the chunk centre, chunk * 16 + 8: chunk 3 gives 56 and chunk -1 gives
    // -8.
    double x = SectionPos.sectionToBlockCoord(pos.x(), 8);
    double z = SectionPos.sectionToBlockCoord(pos.z(), 8);
    double dx = x - position.x;
    double dz = z - position.z;
    // Horizontal only, because y is ignored. The comparison is strict: exactly 128 blocks (16384
    // squared) is not close.
    return dx * dx + dz * dz < (128.0d * 128.0d);
  }

  public List<ServerPlayer> playersCloseForSpawning(ChunkPos pos) {
    // The list holds the dummy at most once and is otherwise empty.
    return isCloseForSpawning(pos) ? List.of(player) : List.of();
  }

  /** Chebyshev distance in chunks between the given chunk and the observer's chunk. */
  private int chunkDistance(ChunkPos pos) {
    // Chunk (3, -5) against observer chunk (0, 0) gives 5.
    return Math.max(Math.abs(pos.x() - chunk.x()), Math.abs(pos.z() - chunk.z()));
  }

  public TriState hasPlayersNearby(ChunkPos pos) {
    int distance = chunkDistance(pos);
    // Chunks within the inscribed square answer TRUE and chunks beyond 8 answer FALSE. Only the
    // ring between them falls through to DEFAULT.
    if (distance <= NaturalSpawner.INSCRIBED_SQUARE_SPAWN_DISTANCE_CHUNK) {
      // Inside the inscribed square: always close
      return TriState.TRUE;
    }
    if (distance > SPAWN_CHUNK_RANGE) {
      // Beyond the spawn range: never close
      return TriState.FALSE;
    }
    // In between, the block distance decides
    return TriState.DEFAULT;
  }

  /** Resolves {@link #hasPlayersNearby(ChunkPos)}, falling back to the block distance when undecided. */
  public boolean anyCloseForSpawning(ChunkPos pos) {
    TriState nearby = hasPlayersNearby(pos);
    // DEFAULT is handled first, so toBoolean only ever sees TRUE or FALSE, and its default
    // argument never applies.
    return nearby == TriState.DEFAULT ? isCloseForSpawning(pos) : nearby.toBoolean(true);
  }

  // --- Natural spawn candidate chunks -----------------------------------------------------

  /** Number of chunks in the square of spawn candidate chunks around the observer. */
  public int naturalSpawnChunkCount() {
    // (8 * 2 + 1)^2 = 17 * 17 = 289 chunks.
    int side = SPAWN_CHUNK_RANGE * 2 + 1;
    return side * side;
  }

  public void forEachSpawnCandidateChunk(LongConsumer consumer) {
    // Yields the same 289 chunks counted by naturalSpawnChunkCount, with x outer and z inner,
    // packed as longs.
    for (int x = -SPAWN_CHUNK_RANGE; x <= SPAWN_CHUNK_RANGE; x++) {
      for (int z = -SPAWN_CHUNK_RANGE; z <= SPAWN_CHUNK_RANGE; z++) {
        consumer.accept(ChunkPos.pack(chunk.x() + x, chunk.z() + z));
      }
    }
  }

}
