// Stand-in for Minecraft's block position argument: "x y z" with ~ for relative coordinates.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class BlockPosArgument implements ArgumentType<WorldCoordinates> {
    private static final SimpleCommandExceptionType ERROR_NOT_LOADED = new SimpleCommandExceptionType(new LiteralMessage("That position is not loaded"));
    private static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD = new SimpleCommandExceptionType(new LiteralMessage("That position is out of this world!"));

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    @Override
    public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
        return WorldCoordinates.parse(reader, true);
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, WorldCoordinates.class).getBlockPos(context.getSource());
    }

    /** The position, which must be inside the world and in a loaded chunk. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        ServerLevel level = context.getSource().getLevel();
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) throw ERROR_NOT_LOADED.create();
        // Only the height range is checked here. Minecraft's world-bounds test also rejects x and
        // z beyond its fixed horizontal limit.
        if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) throw ERROR_OUT_OF_WORLD.create();
        return pos;
    }
}
