// Stand-in for Minecraft's ServerPlayer: a connected player with a game mode, language and messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private ClientInformation clientInformation;
    private GameType gameMode;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(EntityTypes.PLAYER, level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = level.getLevelData().getGameType();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public void updateOptions(ClientInformation clientInformation) {
        this.clientInformation = clientInformation;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) return false;
        // Only the field changes here; the game also updates the player's abilities and tells
        // clients of the new mode.
        this.gameMode = gameMode;
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public void sendSystemMessage(Component message) {
        // The component itself is recorded rather than a chat packet, and it is also printed to
        // standard output, which the game does not do.
        connection.send(message);
        System.out.println("[" + getGameProfile().name() + "] " + message.getString());
    }

    /** Moves the player, into another level when {@code level} is not the current one. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            level().removeEntity(this);
            snapTo(x, y, z, yRot, xRot);
            level.addPlayer(this);
        } else {
            snapTo(x, y, z, yRot, xRot);
            level.getChunkSource().move(this);
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level(), server.getProfilePermissions(nameAndId()),
                getGameProfile().name(), server, this);
    }
}
