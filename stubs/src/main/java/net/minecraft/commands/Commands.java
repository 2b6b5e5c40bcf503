// Stand-in for Minecraft's Commands: the dispatcher, the builders the mod uses and the console's vanilla commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Predicate;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_BLOCK = new SimpleCommandExceptionType(new LiteralMessage("Unknown block"));
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    /**
     * Only op, tp, setblock and stop are registered here, and no selection or build context is
     * taken. Minecraft's Commands registers every vanilla command.
     */
    public Commands() {
        ArgumentType<Float> angle = reader -> (float) reader.readDouble();
        dispatcher.register(literal("op").requires(hasPermission(3))
                .then(argument("name", StringArgumentType.word()).executes(ctx -> {
                    String name = StringArgumentType.getString(ctx, "name");
                    ctx.getSource().getServer().getPlayerList().op(name);
                    ctx.getSource().sendSuccess(() -> Component.literal("Made " + name + " a server operator"), true);
                    return 1;
                })));
        // The target must be one player and yaw and pitch are plain numbers. With only a location,
        // the player is set to yaw 0 and pitch 0, whereas Minecraft's /tp keeps the current
        // facing.
        dispatcher.register(literal("tp").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("target", EntityArgument.player())
                        .then(argument("location", Vec3Argument.vec3())
                                .executes(ctx -> teleport(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                                        Vec3Argument.getVec3(ctx, "location"), 0, 0))
                                .then(argument("yaw", angle).then(argument("pitch", angle)
                                        .executes(ctx -> teleport(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                                                Vec3Argument.getVec3(ctx, "location"), ctx.getArgument("yaw", Float.class),
                                                ctx.getArgument("pitch", Float.class))))))));
        // The block is a bare registry id placed in its default state; Minecraft's setblock also
        // takes block properties and data.
        dispatcher.register(literal("setblock").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("pos", BlockPosArgument.blockPos())
                        .then(argument("block", StringArgumentType.greedyString()).executes(ctx -> {
                            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(StringArgumentType.getString(ctx, "block")));
                            if (block == null) throw ERROR_UNKNOWN_BLOCK.create();
                            var pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
                            ctx.getSource().getLevel().setBlock(pos, block.defaultBlockState(), 3);
                            ctx.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.toShortString()), true);
                            return 1;
                        }))));
        dispatcher.register(literal("stop").requires(hasPermission(4)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            ctx.getSource().getServer().halt();
            return 1;
        }));
    }

    private static int teleport(CommandSourceStack source, ServerPlayer player, Vec3 pos, float yaw, float pitch) {
        player.teleportTo(source.getLevel(), pos.x, pos.y, pos.z, yaw, pitch);
        source.sendSuccess(() -> Component.literal("Teleported " + player.getGameProfile().name()), true);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.permissions().level() >= level;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading slash is dropped); any error goes back to the source as feedback. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
