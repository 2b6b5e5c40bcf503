// Stand-in for Minecraft's level event packet: a sound or particle event sent to a player.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;

public record ClientboundLevelEventPacket(int type, BlockPos pos, int data, boolean global) {}
