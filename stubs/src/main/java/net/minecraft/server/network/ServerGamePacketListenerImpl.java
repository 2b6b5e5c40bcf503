// Stand-in for Minecraft's player connection: keeps what the server sent the player.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Object packet) {
        // Packets are only kept in the list here; nothing is sent over a network.
        sent.add(packet);
    }

    public List<Object> sent() {
        return sent;
    }
}
