/*
 * Registers the /jaldevia command tree and its /fb alias with Brigadier, and maps each subcommand
 * to work on the benchmark side. Selection commands edit the per-player Selection held by
 * BenchManager, either directly or through Wand. start checks that selection against the config
 * limits, copies the farm into a FarmSnapshot and enqueues a BenchRun. The status, watch, stop,
 * queue and result commands then read or cancel runs that BenchManager holds. Handlers reply
 * through send or fail, which localise text with Lang; fail returns 0 so Brigadier counts the
 * command as failed, and success returns SINGLE_SUCCESS.
 */
package io.github.jaldevia.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.github.jaldevia.JaldeVia;
import io.github.jaldevia.bench.BenchManager;
import io.github.jaldevia.bench.BenchReport;
import io.github.jaldevia.bench.BenchRun;
import io.github.jaldevia.bench.BenchSettings;
import io.github.jaldevia.bench.FarmSnapshot;
import io.github.jaldevia.bench.Selection;
import io.github.jaldevia.bench.Wand;
import io.github.jaldevia.bench.Watchers;
import io.github.jaldevia.debug.DebugCommands;
import io.github.jaldevia.sandbox.Sandbox;
import io.github.jaldevia.text.Lang;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The <code>/jaldevia</code> command tree.
 */
public final class JaldeViaCommand {

    /** How far the player's look reaches when picking a targeted block. */
    private static final double REACH = 10.0;

    /**
     * Holds only static members, so no instances are ever created.
     */
    private JaldeViaCommand() {}

    /**
     * Builds the whole literal tree under "jaldevia" and gates it with allowed. Subcommands that
     * take an optional position have two branches: one without the argument that passes null, and
     * one with it that passes the parsed value.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Running /jaldevia with no subcommand executes help. "stop" appears twice further down;
        // Brigadier merges children that share a literal name, so bare stop and stop <player> live
        // on one node. The gamemaster requirement sits only on the player argument.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands
            .literal("jaldevia").requires(JaldeViaCommand::allowed)

            .executes(JaldeViaCommand::help)
            .then(Commands.literal("help").executes(JaldeViaCommand::help))

            .then(Commands.literal("wand").executes(JaldeViaCommand::wand))
            .then(Commands.literal("pos1")
                .executes(ctx -> corner(ctx, 1, null))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(ctx -> corner(ctx, 1, BlockPosArgument.getBlockPos(ctx, "pos")))))
            .then(Commands.literal("pos2")
                .executes(ctx -> corner(ctx, 2, null))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(ctx -> corner(ctx, 2, BlockPosArgument.getBlockPos(ctx, "pos")))))
            .then(Commands.literal("afk")
                .executes(ctx -> afk(ctx, null))
                .then(Commands.argument("pos", Vec3Argument.vec3())
                    .executes(ctx -> afk(ctx, Vec3Argument.getVec3(ctx, "pos")))))
            .then(Commands.literal("output")
                .then(Commands.literal("add")
                    .executes(ctx -> output(ctx, true, null))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> output(ctx, true, BlockPosArgument.getBlockPos(ctx, "pos")))))
                .then(Commands.literal("remove")
                    .executes(ctx -> output(ctx, false, null))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> output(ctx, false, BlockPosArgument.getBlockPos(ctx, "pos")))))
                .then(Commands.literal("clear").executes(JaldeViaCommand::clearOutputs)))
            .then(Commands.literal("info").executes(JaldeViaCommand::info))

            .then(Commands.literal("start")
                .executes(ctx -> start(ctx, BenchSettings.NORMAL, false))
                .then(Commands.literal("realistic").executes(ctx -> start(ctx, BenchSettings.NORMAL, true)))
                .then(preset("quick", BenchSettings.QUICK))
                .then(preset("normal", BenchSettings.NORMAL))
                .then(preset("long", BenchSettings.LONG))
                .then(Commands.literal("custom")
                    .then(Commands.argument("trials", IntegerArgumentType.integer(1, 20))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 600))
                            .executes(ctx -> start(ctx, customSettings(ctx, false), false))
                            .then(Commands.literal("realistic")
                                .executes(ctx -> start(ctx, customSettings(ctx, false), true)))
                            .then(Commands.argument("warmupSeconds", IntegerArgumentType.integer(0, 3600))
                                .executes(ctx -> start(ctx, customSettings(ctx, true), false))
                                .then(Commands.literal("realistic")
                                    .executes(ctx -> start(ctx, customSettings(ctx, true), true))))))))
            .then(Commands.literal("stop").executes(JaldeViaCommand::stop))
            .then(Commands.literal("status").executes(JaldeViaCommand::status))
            .then(Commands.literal("result").executes(JaldeViaCommand::result))
            .then(Commands.literal("watch").executes(JaldeViaCommand::watch))
            .then(Commands.literal("leave").executes(JaldeViaCommand::leave))
            .then(Commands.literal("queue").executes(JaldeViaCommand::queue))
            // Admin reach into another player's queue entry. Visible only to
            // gamemasters, because it lets you cancel a test you did not start.
            .then(Commands.literal("stop")
                .then(Commands.argument("player", EntityArgument.player())
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(JaldeViaCommand::stopOther)));

        // Debug commands, only when enabled in the config or in a development environment.
        if (BenchManager.config().debugCommands || FabricLoader.getInstance().isDevelopmentEnvironment()) {
            // The debug subtree is decided once, at registration, from the config flag and the
            // Fabric development-environment check. Changing the config later does not add or
            // remove it until the commands are registered again.
            root.then(DebugCommands.node());
        }

        // The registered node is kept so the alias can redirect to it.
        LiteralCommandNode<CommandSourceStack> node = dispatcher.register(root);

        // Short alias.
        dispatcher.register(Commands.literal("fb")
            .requires(JaldeViaCommand::allowed)
            .executes(JaldeViaCommand::help)
            .redirect(node));
    }

    /**
     * Builds a named preset literal with two entries: a plain run, and a "realistic" child that
     * also copies the surroundings.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> preset(String name, BenchSettings settings) {
        return Commands.literal(name)
            .executes(ctx -> start(ctx, settings, false))
            .then(Commands.literal("realistic").executes(ctx -> start(ctx, settings, true)));
    }

    /**
     * Reads the custom arguments from the parse context. getInteger throws for an argument that
     * was not parsed, so the flag keeps warmupSeconds from being read on the shorter branches; 60
     * is passed there instead. For example, "custom 3 20" passes (3, 20, 60).
     */
    private static BenchSettings customSettings(CommandContext<CommandSourceStack> ctx, boolean withWarmup) {
        return BenchSettings.custom(
            IntegerArgumentType.getInteger(ctx, "trials"),
            IntegerArgumentType.getInteger(ctx, "minutes"),
            withWarmup ? IntegerArgumentType.getInteger(ctx, "warmupSeconds") : 60
        );
    }

    /** Who may use JaldeVia at all. */
    private static boolean allowed(CommandSourceStack source) {
        // Access is granted when the config allows everyone or the source has gamemaster
        // permission level.
        if (BenchManager.config().allowEveryone || Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source)) {
            return true;
        }
        // The host of a singleplayer world may always use it.
        ServerPlayer player = source.getPlayer();
        // As a last resort, the source must be a player who owns the singleplayer world. A
        // non-player source without the permission gets null from getPlayer and is refused.
        return player != null && source.getServer().isSingleplayerOwner(player.nameAndId());
    }

    private static void send(CommandSourceStack source, Component message) {
        // The false flag keeps the reply from being broadcast to other operators.
        source.sendSuccess(() -> message, false);
    }

    private static int fail(CommandSourceStack source, String key, Object... args) {
        // Translates the key in the source's language and returns 0, the Brigadier result for a
        // failed command, so callers can write "return fail(...)".
        source.sendFailure(Lang.tr(Lang.of(source), key, args));
        return 0;
    }

    /**
     * Prints a title, then one clickable line per command. Each row of the table below is {
     * command text, translation key of its description }.
     */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        Lang.Language lang = Lang.of(source);
        send(source, Lang.tr(lang, "help.title").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        // Clicking an entry puts its command into the chat box.
        String[][] commands = {
            { "/jaldevia wand", "help.wand" },
            { "/jaldevia pos1", "help.pos" },
            { "/jaldevia output add", "help.output" },
            { "/jaldevia afk", "help.afk" },
            { "/jaldevia info", "help.info" },
            { "/jaldevia start quick", "help.start_quick" },
            { "/jaldevia start", "help.start" },
            { "/jaldevia start long", "help.start_long" },
            { "/jaldevia start realistic", "help.start_realistic" },
            { "/jaldevia start custom 3 20 60", "help.start_custom" },
            { "/jaldevia status", "help.status" },
            { "/jaldevia watch", "help.watch" },
            { "/jaldevia stop", "help.stop" },
            { "/jaldevia queue", "help.queue" },
            { "/jaldevia result", "help.result" }
        };
        for (String[] entry : commands) {
            // The click event only suggests the command, placing it in the chat box without
            // running it. The hover text explains this.
            MutableComponent cmd = Component.literal(entry[0])
                .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                    .withClickEvent(new ClickEvent.SuggestCommand(entry[0]))
                    .withHoverEvent(new HoverEvent.ShowText(Lang.tr(lang, "help.click"))));
            // Each line reads as " command – description", with the description in grey.
            send(source, Component.literal(" ").append(cmd)
                .append(Component.literal(" – ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Lang.tr(lang, entry[1]).withStyle(ChatFormatting.GRAY)));
        }
        return Command.SINGLE_SUCCESS;
    }

    private static int wand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only players can receive the wand; a console source gets the standard "requires a
        // player" error.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Lang.Language lang = Lang.of(player);
        ItemStack wand = Wand.create(lang);

        // Inventory.add shrinks the stack by what it managed to insert. A leftover, non-empty
        // stack therefore means part of the wand did not fit, even when add reported progress.
        if (!player.getInventory().add(wand) || !wand.isEmpty()) {
            // Whatever did not fit into the inventory is dropped at the player's feet.
            ItemEntity drop = player.createItemStackToDrop(wand, false, false);
            // createItemStackToDrop can return null, in which case nothing is spawned.
            if (drop != null) {
                player.level().addFreshEntity(drop);
            }
        }
        // Sync the inventory to the client right away.
        player.containerMenu.broadcastChanges();
        // The confirmation is sent whether the wand went into the inventory or was dropped.
        send(ctx.getSource(), Lang.tr(lang, "wand.given").withStyle(ChatFormatting.GRAY));
        return Command.SINGLE_SUCCESS;
    }

    private static int corner(CommandContext<CommandSourceStack> ctx, int which, @Nullable BlockPos fixed)
        throws CommandSyntaxException {
        // which selects corner 1 or 2. The position is taken from the explicit argument first,
        // then from the block the player is looking at within REACH, and finally from the block at
        // the player's feet. This command never fails for lack of a target.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        BlockPos pos = fixed != null ? fixed : lookedAt(player);
        if (pos == null) {
            pos = player.blockPosition();
        }
        Wand.setCorner(player, which, pos);
        return Command.SINGLE_SUCCESS;
    }

    private static int afk(CommandContext<CommandSourceStack> ctx, @Nullable Vec3 fixed) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Unlike the corners, the AFK spot keeps the player's exact Vec3 position rather than
        // snapping it to a block.
        Wand.setAfk(player, fixed != null ? fixed : player.position());
        return Command.SINGLE_SUCCESS;
    }

    private static int output(CommandContext<CommandSourceStack> ctx, boolean add, @Nullable BlockPos fixed)
        throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Outputs, unlike corners, have no fallback to the player's feet. Without an argument or a
        // looked-at block, the command fails.
        BlockPos pos = fixed != null ? fixed : lookedAt(player);
        if (pos == null) {
            return fail(ctx.getSource(), "error.no_target");
        }
        Selection selection = BenchManager.selection(player);
        Lang.Language lang = Lang.of(player);

        // Adding checks for a container through the vanilla hopper lookup at that position.
        // Removing does no check, so a position that is not in the list just leaves the count
        // unchanged.
        if (add) {
            // Only blocks with a container can be outputs.
            if (HopperBlockEntity.getContainerAt(player.level(), pos) == null) {
                return fail(ctx.getSource(), "error.no_container", Lang.pos(pos));
            }
            // The reply reports the list size after the change.
            selection.addOutput(pos);
            send(ctx.getSource(), Lang.tr(lang, "output.added", Lang.pos(pos), selection.outputs().size())
                .withStyle(ChatFormatting.GRAY));
        } else {
            selection.removeOutput(pos);
            send(ctx.getSource(), Lang.tr(lang, "output.removed", Lang.pos(pos), selection.outputs().size())
                .withStyle(ChatFormatting.GRAY));
        }
        return Command.SINGLE_SUCCESS;
    }

    private static int clearOutputs(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // After clearing, the selection has no outputs. info then reports the "outputs_auto"
        // message for it.
        BenchManager.selection(player).clearOutputs();
        send(ctx.getSource(), Lang.tr(Lang.of(player), "output.cleared").withStyle(ChatFormatting.GRAY));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Lists corner 1, corner 2, the box size, the AFK spot and the outputs. Unset values show a
     * translated placeholder instead of a position.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Selection selection = BenchManager.selection(player);
        Lang.Language lang = Lang.of(player);
        send(ctx.getSource(), Lang.tr(lang, "info.title").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        send(ctx.getSource(), Lang.tr(lang, "info.corner", 1,
            selection.pos1() != null ? Lang.pos(selection.pos1()) : Lang.tr(lang, "info.unset"))
            .withStyle(ChatFormatting.GRAY));
        send(ctx.getSource(), Lang.tr(lang, "info.corner", 2,
            selection.pos2() != null ? Lang.pos(selection.pos2()) : Lang.tr(lang, "info.unset"))
            .withStyle(ChatFormatting.GRAY));
        // box is null until the selection can form a box. In that case the size line is skipped.
        BoundingBox box = selection.box();
        if (box != null) {
            // The first factor is widened to long, so the product cannot overflow int. For
            // example, 2000 × 384 × 3000 = 2,304,000,000, which exceeds the int range.
            long volume = (long) box.getXSpan() * box.getYSpan() * box.getZSpan();
            send(ctx.getSource(), Lang.tr(lang, "pos.size", box.getXSpan(), box.getYSpan(), box.getZSpan(), volume)
                .withStyle(ChatFormatting.GRAY));
        }
        send(ctx.getSource(), Lang.tr(lang, "info.afk", selection.afk() != null ? Lang.pos(selection.afk()) : Lang.tr(lang, "info.afk_unset"))
            .withStyle(ChatFormatting.GRAY));
        List<BlockPos> outputs = selection.outputs();
        // An empty output list gets its own "outputs_auto" message rather than a count of zero.
        if (outputs.isEmpty()) {
            send(ctx.getSource(), Lang.tr(lang, "info.outputs_auto").withStyle(ChatFormatting.GRAY));
        } else {
            send(ctx.getSource(), Lang.tr(lang, "info.outputs", outputs.size())
                .withStyle(ChatFormatting.GRAY));
            for (BlockPos output : outputs) {
                send(ctx.getSource(), Component.literal("  • ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Lang.pos(output)));
            }
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Validates in a fixed order and returns the first failure. The order is: selection, no
     * existing run, a real non-sandbox dimension, volume, total game time, queue space, sandbox
     * present, height range, loaded chunks, AFK dimension, AFK distance. Only after all of them
     * pass is the costly snapshot taken and the run enqueued.
     */
    private static int start(CommandContext<CommandSourceStack> ctx, BenchSettings settings, boolean realistic)
        throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = source.getPlayerOrException();
        Lang.Language lang = Lang.of(player);
        Selection selection = BenchManager.selection(player);
        BoundingBox box = selection.box();
        if (box == null || selection.dimension() == null) {
            return fail(source, "error.no_selection");
        }
        // A player may have only one run, whether it is active or queued, as far as runOf reports
        // it.
        if (BenchManager.runOf(player.getUUID()) != null) {
            return fail(source, "error.already_running");
        }

        // The sandbox dimensions themselves cannot be benchmarked.
        ServerLevel level = source.getServer().getLevel(selection.dimension());
        // Both a missing level and a sandbox level are rejected, so a sandbox copy is never
        // benchmarked again.
        if (level == null || Sandbox.isSandbox(level)) {
            return fail(source, "error.bad_dimension");
        }

        // Computed as in info, in long to avoid overflow, and compared against the configured
        // maximum block count.
        long volume = (long) box.getXSpan() * box.getYSpan() * box.getZSpan();
        if (volume > BenchManager.config().maxVolume) {
            return fail(source, "error.too_big", volume, BenchManager.config().maxVolume);
        }
        // 1200 ticks make one game minute at 20 ticks per second. Division truncates, so 3 trials
        // of 24,000 ticks give 72,000 / 1200 = 60 minutes, while a total of 1,199 ticks counts as
        // 0 minutes.
        long gameMinutes = (long) settings.trials() * settings.measureTicks() / 1200L;
        if (gameMinutes > BenchManager.config().maxTestGameMinutes) {
            return fail(source, "error.too_long", gameMinutes, BenchManager.config().maxTestGameMinutes);
        }
        // Only the waiting list is counted against maxQueuedTests.
        if (BenchManager.queued().size() >= BenchManager.config().maxQueuedTests) {
            return fail(source, "error.queue_full", BenchManager.config().maxQueuedTests);
        }
        // The sandbox is looked up for the farm's own dimension, and it must exist on this server.
        ServerLevel sandbox = source.getServer().getLevel(Sandbox.sandboxFor(level));
        if (sandbox == null) {
            return fail(source, "error.no_sandbox");
        }
        // The selection must fit into the sandbox's height range.
        if (box.minY() < sandbox.getMinY() || box.maxY() > sandbox.getMaxY()) {
            // The copy keeps its Y coordinates, so a selection reaching below the sandbox's min Y
            // or above its max Y is refused. The error shows the allowed range.
            return fail(source, "error.out_of_bounds", sandbox.getMinY(), sandbox.getMaxY());
        }

        // Unloaded chunks would leave holes in the copy.
        if (!isLoaded(level, box)) {
            // getChunkNow, used in isLoaded, never loads chunks. The player must keep the area
            // loaded before starting.
            return fail(source, "error.not_loaded");
        }

        // Outputs outside the selection are ignored.
        List<BlockPos> outputs = new ArrayList<>();
        // Counts outputs outside the box, which are dropped with only a yellow warning. Start
        // still goes ahead, even if every output falls outside.
        int dropped = 0;
        for (BlockPos pos : selection.outputs()) {
            if (box.isInside(pos)) {
                outputs.add(pos);
            } else {
                dropped++;
            }
        }
        if (dropped > 0) {
            send(source, Lang.tr(lang, "start.outputs_outside", dropped).withStyle(ChatFormatting.YELLOW));
        }

        // When no AFK spot was set, the player's current position is used.
        boolean afkDefaulted = selection.afk() == null;
        Vec3 afk = afkDefaulted ? player.position() : selection.afk();
        // This check applies only when defaulting. An explicit AFK spot was recorded with the
        // selection and is not compared to the player's current dimension.
        if (afkDefaulted && player.level() != level) {
            // The player's position in another dimension means nothing in the farm's dimension.
            return fail(source, "error.afk_other_dimension");
        }
        // Horizontal distance from the AFK spot to the selection.
        double dx = Math.max(0, Math.max(box.minX() - afk.x, afk.x - (box.maxX() + 1)));
        // dx and dz are the horizontal gaps from the AFK spot to the nearest face of the box, and
        // 0 inside it. The +1 is needed because a block at maxX spans to maxX+1. Example: minX 0,
        // maxX 15, afk.x 20 gives max(0, max(-20, 4)) = 4.
        double dz = Math.max(0, Math.max(box.minZ() - afk.z, afk.z - (box.maxZ() + 1)));
        double distance = Math.sqrt(dx * dx + dz * dz);
        // The limit compares straight-line horizontal distance. Height does not count, so an AFK
        // spot far above the farm still passes.
        if (distance > BenchManager.config().maxAfkDistance) {
            return fail(source, "error.afk_too_far", BenchManager.config().maxAfkDistance);
        }

        // Times the copy only, in nanoseconds; it is logged below in milliseconds.
        long copyStart = System.nanoTime();
        // Problems while copying are reported to the log.
        FarmSnapshot snapshot;
        // The collector is closed by try-with-resources once capture returns. Any problems it
        // gathered during the copy then go to the mod's logger.
        ProblemReporter.ScopedCollector problems = new ProblemReporter.ScopedCollector(JaldeVia.LOGGER);
        try (problems) {
            // Realistic mode also copies the chunks around the chunk that contains the AFK spot.
            // The log line below reports how many chunk copies that produced.
            snapshot = realistic
                ? FarmSnapshot.captureWithSurroundings(level, box, ChunkPos.containing(BlockPos.containing(afk)), problems)
                : FarmSnapshot.capture(level, box, problems);
        }
        JaldeVia.LOGGER.info("Copied the farm of {} ({} blocks{}) in {} ms",
            player.getGameProfile().name(), volume,
            realistic ? ", " + snapshot.chunkCopies().size() + " chunks of surroundings" : "",
            (System.nanoTime() - copyStart) / 1_000_000L);
        // The run keeps the owner's UUID and name, the snapshot, the target sandbox, the AFK spot
        // with its defaulted flag, and only the in-box outputs.
        BenchRun run = new BenchRun(source.getServer(), player.getUUID(), player.getGameProfile().name(),
            snapshot, sandbox,
            afk, afkDefaulted, outputs, settings);
        // The returned position is the run's place in the queue. Zero or below is treated as "not
        // waiting", so no queue message is sent.
        int position = BenchManager.enqueue(run);

        if (afkDefaulted) {
            send(source, Lang.tr(lang, "start.afk_default", Lang.pos(afk)).withStyle(ChatFormatting.YELLOW));
        }
        // Confirms the trial count, measure duration and warmup duration as formatted by
        // Lang.duration from tick counts.
        send(source, Lang.tr(lang, "start.started", settings.trials(),
            Lang.duration(settings.measureTicks()), Lang.duration(settings.warmupTicks()))
            .withStyle(ChatFormatting.GREEN));
        if (position > 0) {
            send(source, Lang.tr(lang, "start.queued", position).withStyle(ChatFormatting.YELLOW));
        }
        return Command.SINGLE_SUCCESS;
    }

    private static int watch(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        BenchRun run = BenchManager.active();
        // Only the active run can be watched, never a queued one. Permission is checked per call:
        // the owner or any gamemaster. Both "no active run" and "not allowed" give the same
        // not_running message.
        boolean maySee = run != null && (run.ownerId().equals(player.getUUID())
            || Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(ctx.getSource()));
        if (!maySee) {
            return fail(ctx.getSource(), "watch.not_running");
        }
        // Watchers receives the player and this run object, and takes over from here.
        Watchers.watch(player, run);
        send(ctx.getSource(), Lang.tr(Lang.of(player), "watch.started").withStyle(ChatFormatting.GRAY));
        return Command.SINGLE_SUCCESS;
    }

    private static int leave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Watchers.leave reports false when the player was not watching, which becomes an error.
        if (!Watchers.leave(player)) {
            return fail(ctx.getSource(), "watch.not_watching");
        }
        send(ctx.getSource(), Lang.tr(Lang.of(player), "watch.left").withStyle(ChatFormatting.GRAY));
        return Command.SINGLE_SUCCESS;
    }

    private static int stopOther(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Reached only by sources that pass the gamemaster requirement on the player argument. The
        // target must be online to be parsed.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        // Same cancel path as stop, keyed by the target's UUID. The reply uses the sender's
        // language, not the target's.
        if (!BenchManager.cancel(ctx.getSource().getServer(), target.getUUID())) {
            return fail(ctx.getSource(), "error.nothing_running_other", target.getName());
        }
        send(ctx.getSource(), Lang.tr(Lang.of(ctx.getSource()), "stop.other", target.getName())
            .withStyle(ChatFormatting.GRAY));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Needs no player, so a console source can run it. The active run is shown first, then the
     * waiting runs numbered from 1.
     */
    private static int queue(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        Lang.Language lang = Lang.of(source);
        BenchRun active = BenchManager.active();
        // Only when there is neither an active run nor a waiting one is the "empty" message sent.
        if (active == null && BenchManager.queued().isEmpty()) {
            send(source, Lang.tr(lang, "queue.empty").withStyle(ChatFormatting.GRAY));
            return Command.SINGLE_SUCCESS;
        }
        if (active != null) {
            // progress is a fraction that is floored to a whole percent, so 0.999 shows as 99.
            send(source, Lang.tr(lang, "queue.active", active.ownerName(), (int) Math.floor(active.progress() * 100),
                Lang.eta(active.remainingSeconds())).withStyle(ChatFormatting.GRAY));
        }
        int place = 1;
        // place is incremented after each use, giving 1, 2, 3 in the order queued() returns.
        for (BenchRun run : BenchManager.queued()) {
            send(source, Lang.tr(lang, "queue.waiting", place++, run.ownerName(),
                run.settings().trials(), Lang.duration(run.settings().measureTicks())).withStyle(ChatFormatting.GRAY));
        }
        return Command.SINGLE_SUCCESS;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // cancel returns false when the player has no active or queued run to cancel.
        if (!BenchManager.cancel(ctx.getSource().getServer(), player.getUUID())) {
            return fail(ctx.getSource(), "error.nothing_running");
        }
        send(ctx.getSource(), Lang.tr(Lang.of(player), "stop.done").withStyle(ChatFormatting.GRAY));
        return Command.SINGLE_SUCCESS;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Looks up the player's own run, whether it is active or queued.
        BenchRun run = BenchManager.runOf(player.getUUID());
        if (run == null) {
            return fail(ctx.getSource(), "error.nothing_running");
        }
        Lang.Language lang = Lang.of(player);
        // A run still in LOADING with no ticks done has not begun, for example while it waits in
        // the queue. It gets a waiting message instead of zeroed numbers.
        if (run.phase() == BenchRun.Phase.LOADING && run.ticksDone() == 0) {
            // Not started yet: still loading.
            send(ctx.getSource(), Lang.tr(lang, "status.waiting").withStyle(ChatFormatting.GRAY));
        } else {
            // trial() appears to be zero-based. The +1 is capped at the trial count, so with 3
            // trials a trial() of 3 still shows "3 of 3".
            send(ctx.getSource(), Lang.tr(lang, "status.running", Math.min(run.trial() + 1, run.settings().trials()),
                run.settings().trials(), (int) Math.floor(run.progress() * 100), Lang.rate(lang, run.speed()),
                Lang.eta(run.remainingSeconds())).withStyle(ChatFormatting.GRAY));
        }
        return Command.SINGLE_SUCCESS;
    }

    private static int result(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Only the player's last finished run is available. With none, the command fails.
        BenchRun run = BenchManager.lastResult(player.getUUID());
        if (run == null) {
            return fail(ctx.getSource(), "error.no_result");
        }
        // BenchReport turns the run into chat lines in the player's language, and each line is
        // sent separately.
        for (Component line : BenchReport.build(run, Lang.of(player))) {
            send(ctx.getSource(), line);
        }
        return Command.SINGLE_SUCCESS;
    }

    /** Whether every chunk the box touches is loaded. */
    private static boolean isLoaded(ServerLevel level, BoundingBox box) {
        // An arithmetic shift by 4 turns block coordinates into chunk coordinates and floors
        // negative values. Example: minX -5 and maxX 20 cover chunks -1 to 1.
        for (int chunkX = box.minX() >> 4; chunkX <= box.maxX() >> 4; chunkX++) {
            for (int chunkZ = box.minZ() >> 4; chunkZ <= box.maxZ() >> 4; chunkZ++) {
                // getChunkNow returns null for a chunk that is not fully loaded, without loading
                // it. The first such chunk ends the check.
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The block the player is looking at, for wand-less operation. */
    private static @Nullable BlockPos lookedAt(ServerPlayer player) {
        // Ray-casts up to REACH blocks along the player's view with a partial tick of 1.0. The
        // false flag ignores fluids, so water and lava do not stop the ray.
        HitResult hit = player.pick(REACH, 1.0F, false);
        // A miss or an entity hit gives null, and each caller then applies its own fallback.
        return hit.getType() == HitResult.Type.BLOCK ? ((BlockHitResult) hit).getBlockPos() : null;
    }
}
