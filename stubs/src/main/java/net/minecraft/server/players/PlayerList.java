// Stand-in for Minecraft's PlayerList: the online players and the operators.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public final class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<String> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public @Nullable ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public @Nullable ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public int getSimulationDistance() {
        // Fixed at 10 in this stub, unlike the game, which returns the server's configured
        // simulation distance.
        return 10;
    }

    public void op(String name) {
        ops.add(name.toLowerCase());
    }

    public boolean isOp(NameAndId player) {
        return ops.contains(player.name().toLowerCase());
    }

    /** Puts the player into its level, sends the clocks and fires the join event. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addPlayer(player);
        player.connection.send(server.clockManager().packState());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() {}, server);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removeEntity(player);
    }
}
