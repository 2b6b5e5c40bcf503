package io.github.jaldevia.bench;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Players watching a running test as spectators in its sandbox, and where each of them came from.
 */
public final class Watchers {

    private record Origin(BenchRun run, ResourceKey<Level> dimension, Vec3 position, float yRot, float xRot,
                          GameType gameMode) {
    }

    private static final Map<UUID, Origin> WATCHING = new HashMap<>();

    private Watchers() {
    }

    /** Remembers where the player is, then puts them as a spectator at the run's AFK spot. */
    public static void watch(ServerPlayer player, BenchRun run) {
        // Watching again keeps the first origin, so leaving always returns to where the player was
        // before watching.
        WATCHING.putIfAbsent(player.getUUID(), new Origin(run, player.level().dimension(), player.position(),
            player.getYRot(), player.getXRot(), player.gameMode()));
        // Spectators in a sandbox load no chunks there (ChunkMapMixin.skipPlayer).
        player.setGameMode(GameType.SPECTATOR);
        Vec3 afk = run.afk();
        player.teleportTo(run.sandbox(), afk.x, afk.y, afk.z, player.getYRot(), player.getXRot());
    }

    /** Brings the player back; false when they are not watching. */
    public static boolean leave(ServerPlayer player) {
        Origin origin = WATCHING.remove(player.getUUID());
        if (origin == null) {
            return false;
        }
        bringBack(player, origin);
        return true;
    }

    /** Brings back every online watcher of {@code run}; offline ones come back when they join. */
    public static void endOf(MinecraftServer server, BenchRun run) {
        Iterator<Map.Entry<UUID, Origin>> it = WATCHING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Origin> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (entry.getValue().run() == run && player != null) {
                it.remove();
                bringBack(player, entry.getValue());
            }
        }
    }

    /** A player who left the server while watching comes back to where they were. */
    public static void onJoin(ServerPlayer player) {
        leave(player);
    }

    private static void bringBack(ServerPlayer player, Origin origin) {
        ServerLevel level = player.level().getServer().getLevel(origin.dimension());
        // A dimension that no longer exists falls back to the overworld.
        if (level == null) {
            level = player.level().getServer().overworld();
        }
        player.setGameMode(origin.gameMode());
        player.teleportTo(level, origin.position().x, origin.position().y, origin.position().z, origin.yRot(),
            origin.xRot());
    }
}
