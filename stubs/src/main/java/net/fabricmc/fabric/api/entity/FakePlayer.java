// Stand-in for Fabric API's FakePlayer: a server player with no client, one per level and profile.
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    private record Key(ServerLevel level, GameProfile profile) {}

    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    protected FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile, ClientInformation.createDefault());
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile), key -> new FakePlayer(level, profile));
    }

    /** Nobody reads a fake player's messages. */
    @Override
    public void sendSystemMessage(Component message) {
    }
}
