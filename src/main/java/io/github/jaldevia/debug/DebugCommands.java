/*
 * Registers a command tree for gamemasters and hands each branch to a static handler that reads
 * its arguments from the Brigadier context. The test branches turn a scenario or a raw box into a
 * FarmSnapshot of the real level. They pair it with the sandbox level that Sandbox.sandboxFor maps
 * the real level to, and queue the resulting BenchRun with BenchManager; result and stop later
 * find tests through an owner UUID. The inspection branches build one text block per call, often
 * covering both the real level and its sandbox, and send it through reply, which also writes it to
 * the mod log. The RealCounter branches start and stop counting a region in the real world.
 */
package io.github.jaldevia.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.github.jaldevia.JaldeVia;
import io.github.jaldevia.bench.BenchManager;
import io.github.jaldevia.bench.BenchReport;
import io.github.jaldevia.bench.BenchRun;
import io.github.jaldevia.bench.BenchSettings;
import io.github.jaldevia.bench.FarmSnapshot;
import io.github.jaldevia.sandbox.Observer;
import io.github.jaldevia.sandbox.Sandbox;
import io.github.jaldevia.sandbox.SandboxClock;
import io.github.jaldevia.text.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Diagnostics under the {@code debug} node: build test farms, queue tests from the
 * console or a player, and inspect the sandboxes. OP level 2.
 */
public final class DebugCommands {
    /**
     * Owner key for tests queued without a player. run falls back to it when the source has no
     * player, and runBox always uses it. The stop branch and, for sources without a player, result
     * look tests up by it, so the stop branch never touches a test that a player queued.
     */
    public static final UUID CONSOLE = new UUID(0, 0);

    /**
     * One shared exception type; each create call gives a fresh syntax exception carrying the
     * "Unknown scenario" text.
     */
    private static final SimpleCommandExceptionType UNKNOWN_SCENARIO =
        new SimpleCommandExceptionType(Component.literal("Unknown scenario"));

    /**
     * Holds only static members, so no instance is ever made.
     */
    private DebugCommands() {
    }

    /**
     * The permission check on the root applies to every branch below it. In run, warmupSeconds can
     * end the command, be followed by realistic, or be followed by an afk point that can itself
     * take realistic. That gives four run forms, mapped onto the afkOverride and realistic
     * arguments. Brigadier enforces the integer ranges (trials 1 to 20, minutes 1 to 600, warm-up
     * 0 to 3600) before any handler runs. Vec3Argument.vec3(false) keeps whole-number coordinates
     * as typed instead of moving them to block centers.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("debug")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.literal("build")
                .then(scenarioArgument()
                    .then(Commands.argument("origin", BlockPosArgument.blockPos())
                        .executes(DebugCommands::build))))
            .then(Commands.literal("run")
                .then(scenarioArgument()
                    .then(Commands.argument("origin", BlockPosArgument.blockPos())
                        .then(Commands.argument("trials", IntegerArgumentType.integer(1, 20))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 600))
                            .then(Commands.argument("warmupSeconds", IntegerArgumentType.integer(0, 3600))
                                .executes(context -> run(context, null, false))
                                .then(Commands.literal("realistic")
                                    .executes(context -> run(context, null, true)))
                            .then(Commands.argument("afk", Vec3Argument.vec3(false))
                                .executes(context -> run(context, Vec3Argument.getVec3(context, "afk"), false))
                                .then(Commands.literal("realistic")
                                    .executes(context -> run(context, Vec3Argument.getVec3(context, "afk"), true))))))))))
            .then(Commands.literal("runbox")
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                    .then(Commands.argument("to", BlockPosArgument.blockPos())
                        .then(Commands.argument("output", BlockPosArgument.blockPos())
                        .then(Commands.argument("afk", Vec3Argument.vec3(false))
                        .then(Commands.argument("trials", IntegerArgumentType.integer(1, 20))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 600))
                            .executes(DebugCommands::runBox))))))))
            .then(Commands.literal("realcount")
                .then(Commands.literal("start")
                    .then(scenarioArgument()
                        .then(Commands.argument("origin", BlockPosArgument.blockPos())
                            .executes(DebugCommands::realCountStart))))
                .then(Commands.literal("box")
                    .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                            .executes(context -> {
                                // fromCorners takes the min and max on each axis, so the corners
                                // may be typed in either order; unlike the scenario form, neither
                                // corner has to be loaded.
                                RealCounter.start(context.getSource().getLevel(),
                                    BoundingBox.fromCorners(BlockPosArgument.getBlockPos(context, "from"),
                                        BlockPosArgument.getBlockPos(context, "to")));
                                reply(context.getSource(), "Counting box in the real world");
                                return Command.SINGLE_SUCCESS;
                            }))))
                .then(Commands.literal("stop")
                    .executes(DebugCommands::realCountStop)))
            .then(Commands.literal("blocks")
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                    .then(Commands.argument("to", BlockPosArgument.blockPos())
                        .executes(DebugCommands::blocks))))
            .then(Commands.literal("structures")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(DebugCommands::structures)))
            .then(Commands.literal("villagers")
                .then(Commands.argument("center", BlockPosArgument.blockPos())
                    .executes(DebugCommands::villagers)))
            .then(Commands.literal("playertest")
                .then(Commands.argument("origin", BlockPosArgument.blockPos())
                    .executes(DebugCommands::playerTest)))
            .then(Commands.literal("isolation")
                .executes(DebugCommands::isolation))
            .then(Commands.literal("stop")
                .executes(context -> {
                    // cancel is asked only about the CONSOLE owner, so this branch reports "No
                    // console test running" even while a player-owned test runs.
                    boolean stopped = BenchManager.cancel(context.getSource().getServer(), CONSOLE);
                    reply(context.getSource(), stopped ? "Stopped the console test" : "No console test running");
                    return Command.SINGLE_SUCCESS;
                }))
            .then(Commands.literal("result")
                .executes(DebugCommands::result))
            .then(Commands.literal("sandbox")
                .executes(DebugCommands::sandbox));
    }

    /**
     * Suggestions list the scenario keys, but a word argument still accepts any word, so unknown
     * names are rejected later, in scenario.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> scenarioArgument() {
        return Commands.argument("scenario", StringArgumentType.word())
            .suggests((context, builder) -> SharedSuggestionProvider.suggest(TestScenarios.ALL.keySet(), builder));
    }

    /**
     * Looks the typed name up in TestScenarios.ALL and turns a miss into a command syntax error,
     * so every handler after it can use the scenario without a null check.
     */
    private static TestScenarios.Scenario scenario(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        TestScenarios.Scenario scenario = TestScenarios.ALL.get(StringArgumentType.getString(context, "scenario"));
        if (scenario == null) {
            throw UNKNOWN_SCENARIO.create();
        }
        return scenario;
    }

    /**
     * sendSuccess with false shows the text only to the source and does not broadcast it to other
     * operators. The same text is logged at info level with a [debug] prefix, so console runs and
     * long dumps also end up in the server log.
     */
    private static void reply(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message), false);
        JaldeVia.LOGGER.info("[debug] {}", message);
    }

    /**
     * getLoadedBlockPos rejects an origin in an unloaded chunk before anything is placed. The
     * builder places the scenario in the source's own level, and the reply names the origin and
     * the far corner that scenario.max derives from it.
     */
    private static int build(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        TestScenarios.Scenario scenario = scenario(context);
        BlockPos origin = BlockPosArgument.getLoadedBlockPos(context, "origin");
        scenario.builder().build(context.getSource().getLevel(), origin);
        reply(context.getSource(), "Built " + scenario.name() + " from " + origin.toShortString()
            + " to " + scenario.max(origin).toShortString());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Queues a scenario test. Without a player the test belongs to the console and runs
     * under the name "Server". The optional {@code afk} overrides the scenario's afk point
     * (relative to the origin). With {@code realistic}, the snapshot also captures the
     * surroundings of the afk chunk.
     */
    private static int run(CommandContext<CommandSourceStack> context, Vec3 afkOverride, boolean realistic)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        TestScenarios.Scenario scenario = scenario(context);
        BlockPos origin = BlockPosArgument.getLoadedBlockPos(context, "origin");
        ServerLevel real = source.getLevel();
        // The settings come straight from the three integer arguments; the reply later shows
        // trials and measureTicks as BenchSettings derives them.
        BenchSettings settings = BenchSettings.custom(
            IntegerArgumentType.getInteger(context, "trials"),
            IntegerArgumentType.getInteger(context, "minutes"),
            IntegerArgumentType.getInteger(context, "warmupSeconds"));
        // The snapshot box runs from the loaded origin to the scenario's far corner, the same
        // region build fills.
        BoundingBox box = BoundingBox.fromCorners(origin, scenario.max(origin));
        List<BlockPos> outputs = new ArrayList<>();
        // Scenario outputs are offsets from the origin: with origin (100, 64, -20), an offset of
        // (3, 1, 0) becomes the output block (103, 65, -20).
        for (Vec3i output : scenario.outputs()) {
            outputs.add(origin.offset(output));
        }
        // An afk argument is used exactly as the command resolved it, with tilde coordinates taken
        // against the source's position. Otherwise the scenario's afk offset is added to the
        // origin's lower corner, so origin (100, 64, -20) and offset (8.5, 2, 1.5) give (108.5,
        // 66, -18.5).
        Vec3 afk = afkOverride != null ? afkOverride
            : Vec3.atLowerCornerOf(origin).add(scenario.afk());
        ServerLevel sandbox = source.getServer().getLevel(Sandbox.sandboxFor(real));
        FarmSnapshot snapshot;
        // The collector gathers problems reported while the snapshot is captured and is closed as
        // soon as capture ends, handing them to the mod logger.
        try (ProblemReporter.ScopedCollector reporter =
                 new ProblemReporter.ScopedCollector(JaldeVia.LOGGER)) {
            // Realistic capture also takes the surroundings of the chunk that holds the afk point:
            // afk (108.5, 66, -18.5) lies in block (108, 66, -19), which is chunk (6, -2).
            snapshot = realistic
                ? FarmSnapshot.captureWithSurroundings(real, box, ChunkPos.containing(BlockPos.containing(afk)), reporter)
                : FarmSnapshot.capture(real, box, reporter);
        }
        // The player check decides both the owner key and the display name; a source without a
        // player gets CONSOLE and "Server".
        UUID owner = source.getPlayer() != null ? source.getPlayer().getUUID() : CONSOLE;
        String name = source.getPlayer() != null ? source.getPlayer().getGameProfile().name() : "Server";
        BenchRun run = new BenchRun(source.getServer(), owner, name, snapshot, sandbox,
            afk, false, outputs, settings);
        // The queue position returned by enqueue is only reported back to the source.
        int position = BenchManager.enqueue(run);
        reply(source, "Queued " + scenario.name() + " test (" + settings.trials() + " x " + settings.measureTicks()
            + " ticks, afk " + afk + ", outputs " + outputs.size()
            + ", queue position " + position + ")");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Queues a console test over an arbitrary region with a single output and a
     * 60 second warm-up.
     */
    private static int runBox(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The owner is always CONSOLE, even when a player types the command, so the stop branch
        // can cancel this test and result from the console shows it.
        CommandSourceStack source = context.getSource();
        ServerLevel real = source.getLevel();
        // The corners, the output and the afk point are all taken as given. None has to be loaded,
        // and nothing checks that the afk point lies in the box.
        BoundingBox box = BoundingBox.fromCorners(BlockPosArgument.getBlockPos(context, "from"),
            BlockPosArgument.getBlockPos(context, "to"));
        Vec3 afk = Vec3Argument.getVec3(context, "afk");
        // The warm-up is fixed at 60 seconds here; only trials and minutes come from the command.
        BenchSettings settings = BenchSettings.custom(
            IntegerArgumentType.getInteger(context, "trials"),
            IntegerArgumentType.getInteger(context, "minutes"),
            60);
        FarmSnapshot snapshot;
        try (ProblemReporter.ScopedCollector reporter =
                 new ProblemReporter.ScopedCollector(JaldeVia.LOGGER)) {
            // This path always uses the plain capture, because runBox has no realistic form.
            snapshot = FarmSnapshot.capture(real, box, reporter);
        }
        ServerLevel sandbox = source.getServer().getLevel(Sandbox.sandboxFor(real));
        // The single output argument becomes a one-element list.
        BenchRun run = new BenchRun(source.getServer(), CONSOLE, "Server", snapshot, sandbox,
            afk, false, List.of(BlockPosArgument.getBlockPos(context, "output")), settings);
        reply(source, "Queued box test, queue position " + BenchManager.enqueue(run));
        return Command.SINGLE_SUCCESS;
    }

    /** Starts counting the scenario's region in the REAL world from the current game time. */
    private static int realCountStart(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The region is the same one build and run use for this scenario, from the origin to
        // scenario.max(origin).
        TestScenarios.Scenario scenario = scenario(context);
        BlockPos origin = BlockPosArgument.getLoadedBlockPos(context, "origin");
        RealCounter.start(context.getSource().getLevel(),
            BoundingBox.fromCorners(origin, scenario.max(origin)));
        // The game time in the reply is read after start is called, from the same level.
        reply(context.getSource(), "Counting " + scenario.name()
            + " in the real world from game time " + context.getSource().getLevel().getGameTime());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * RealCounter.stop returns the text to show, which reply then sends and logs.
     */
    private static int realCountStop(CommandContext<CommandSourceStack> context) {
        reply(context.getSource(), RealCounter.stop());
        return Command.SINGLE_SUCCESS;
    }

    /** Prints the last finished test result to chat. */
    private static int result(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The owner is chosen the same way as in run, so a player sees their own last test and a
        // source without a player sees the console's.
        UUID owner = source.getPlayer() != null
            ? source.getPlayer().getUUID() : CONSOLE;
        // A null from lastResult means no finished test is stored for this owner; the handler
        // replies and returns 0, so callers that check the result value see a failure.
        BenchRun run = BenchManager.lastResult(owner);
        if (run == null) {
            reply(source, "No result yet");
            return 0;
        }
        // Each report line is flattened to plain text and the lines are joined with newlines. The
        // whole report goes out as one message with a trailing newline, and any styling in the
        // components is dropped.
        StringBuilder lines = new StringBuilder();
        for (Component line : BenchReport.build(run, Lang.of(source))) {
            lines.append(line.getString()).append('\n');
        }
        reply(source, lines.toString());
        return Command.SINGLE_SUCCESS;
    }

    /** Dumps the state of every sandbox dimension, the weather and the clocks. */
    private static int sandbox(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        StringBuilder lines = new StringBuilder();
        // The three sandbox keys are checked by name; a key with no level on this server is
        // printed as missing instead of stopping the dump.
        for (ResourceKey<Level> key : List.of(Sandbox.OVERWORLD, Sandbox.NETHER, Sandbox.END)) {
            ServerLevel level = source.getServer().getLevel(key);
            if (level == null) {
                lines.append(key.identifier()).append(": missing\n");
                continue;
            }
            // observer may be null, in which case "none" is printed instead of a position.
            Observer observer = Sandbox.observer(level);
            // count walks every entity of the level once, so the entity figure costs time in
            // proportion to that level's entity count.
            lines.append(key.identifier())
                .append(": busy=").append(Sandbox.isBusy(level))
                .append(" gameTime=").append(level.getGameTime())
                .append(" observer=").append(observer == null ? "none" : observer.position().toString())
                .append(" entities=").append(count(level.getAllEntities()))
                .append('\n');
        }
        // Weather and clocks are server-wide values, read once after the loop rather than per
        // sandbox level.
        WeatherData weather = source.getServer().getWeatherData();
        lines.append("weather raining=").append(weather.isRaining())
            .append(" rainTime=").append(weather.getRainTime())
            .append(" clearTime=").append(weather.getClearWeatherTime())
            .append('\n');
        // The sandbox clock is printed side by side with the overworld's clock time and game time.
        lines.append("sandbox clock=").append(SandboxClock.get(source.getServer()))
            .append(" overworld clock=").append(source.getServer().overworld().getOverworldClockTime())
            .append(" overworld gameTime=").append(source.getServer().overworld().getGameTime());
        reply(source, lines.toString());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * End-to-end test through the real command pipeline: spawns a fake player and runs
     * the whole flow (wand, area, afk, outputs, start, queue, stop, result).
     */
    private static int playerTest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        BlockPos origin = BlockPosArgument.getLoadedBlockPos(context, "origin");
        ServerLevel level = source.getLevel();
        // The fake player is fetched for the source's level with a fixed profile, so every run
        // uses the same tester name and UUID.
        FakePlayer tester = FakePlayer.get(level, new GameProfile(new UUID(1, 2), "JaldeViaTester"));
        // The tester stands here while the command list runs, so "jaldevia afk" is issued from
        // this position.
        tester.snapTo(origin.getX() + 8, origin.getY() + 10, origin.getZ() + 1.5, 0, 0);
        // Needs a scenario named "cactus" in TestScenarios.ALL, and the output loop below needs it
        // to have at least four outputs; otherwise this fails with a null or index exception.
        TestScenarios.Scenario scenario = TestScenarios.ALL.get("cactus");
        BlockPos max = scenario.max(origin);
        // The sequence opens the mod's root command, takes the wand, sets both corners to the
        // scenario box, then sets afk from where the tester stands.
        List<String> commands = new ArrayList<>(List.of(
            "jaldevia",
            "jaldevia wand",
            "jaldevia pos1 " + origin.getX() + " " + origin.getY() + " " + origin.getZ(),
            "jaldevia pos2 " + max.getX() + " " + max.getY() + " " + max.getZ(),
            "jaldevia afk"));
        // Only the first four scenario outputs are added, each turned from an offset into absolute
        // coordinates as in run.
        for (Vec3i output : scenario.outputs().subList(0, 4)) {
            BlockPos pos = origin.offset(output);
            commands.add("jaldevia output add " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        }
        // After the outputs come info, a short custom start, status, a quick start, queue, a long
        // custom start, stop, then result. The later starts are issued while earlier tests may
        // still be queued or running.
        commands.add("jaldevia info");
        commands.add("jaldevia start custom 1 2 5");
        commands.add("jaldevia status");
        commands.add("jaldevia start quick");
        commands.add("jaldevia queue");
        commands.add("jaldevia start custom 20 600");
        commands.add("jaldevia stop");
        commands.add("jaldevia result");
        // OWNER level so no jaldevia permission check stops the sequence.
        CommandSourceStack playerSource = tester.createCommandSourceStack()
            .withPermission(LevelBasedPermissionSet.OWNER);
        // The commands run one after another. "ok" only means that no RuntimeException reached
        // this catch, since nothing checks the command's own result. The first exception is logged
        // with its stack trace and reported, and it ends the handler with 0, so the remaining
        // commands are never sent.
        for (String command : commands) {
            try {
                source.getServer().getCommands().performPrefixedCommand(playerSource, command);
                reply(source, "ok: /" + command);
            } catch (RuntimeException exception) {
                JaldeVia.LOGGER.error("playertest failed at /{}", command, exception);
                reply(source, "FAILED: /" + command + " -> " + exception);
                return 0;
            }
        }
        // After the sequence, the handler reports slot 0 of the tester's inventory and the
        // selection box that BenchManager holds for the tester.
        reply(source, "Inventory slot 0: " + tester.getInventory().getItem(0)
            + ", selection " + BenchManager.selection(tester).box());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Spawns a marker in the real world and checks that entity lookups do not cross
     * between the real world and its sandbox in either direction.
     */
    private static int isolation(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel real = source.getLevel();
        ServerLevel sandbox = source.getServer().getLevel(Sandbox.sandboxFor(real));
        // The marker is spawned at the source's position in the real level, and its UUID is the
        // probe for the real-to-sandbox check.
        Marker marker = EntityTypes.MARKER.create(real, EntitySpawnReason.COMMAND);
        marker.snapTo(source.getPosition());
        real.addFreshEntity(marker);
        // leakIn is true when the sandbox level's cross-dimension lookup finds a marker that was
        // added only to the real level.
        boolean leakIn = sandbox.getEntityInAnyDimension(marker.getUUID()) != null;
        // The marker is removed right after the lookup, so the probe leaves nothing behind in the
        // real world.
        marker.discard();
        // find a sandbox entity that the real world does not know by its UUID
        Entity sandboxOnly = null;
        // The first match is kept. If the sandbox has no entities, or every one also resolves in
        // the real level, sandboxOnly stays null.
        for (Entity entity : sandbox.getAllEntities()) {
            if (real.getEntity(entity.getUUID()) == null) {
                sandboxOnly = entity;
                break;
            }
        }
        // With no candidate, leakOut is false and the reply prints null as the checked entity.
        boolean leakOut = sandboxOnly != null && real.getEntityInAnyDimension(sandboxOnly.getUUID()) != null;
        reply(source, "isolation: real->sandbox lookup leaks=" + leakIn
            + ", sandbox->real lookup leaks=" + leakOut
            + " (checked with " + sandboxOnly + ")");
        // Returns 0 when either direction leaks, so a caller can tell a failed check from a passed
        // one.
        return leakIn || leakOut ? 0 : Command.SINGLE_SUCCESS;
    }

    /** Full block, block entity and entity dump of a region. */
    private static int blocks(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerLevel level = context.getSource().getLevel();
        // The corners may be given in either order and need not be loaded.
        BoundingBox box = BoundingBox.fromCorners(BlockPosArgument.getBlockPos(context, "from"),
            BlockPosArgument.getBlockPos(context, "to"));
        // The TreeMap keeps the count lines sorted alphabetically by state text, so the same block
        // with different properties gets separate lines.
        Map<String, Integer> counts = new TreeMap<>();
        StringBuilder lines = new StringBuilder();
        // Every position of the box is visited, air included, so the walk grows with the volume: a
        // 10 by 10 by 10 box is 1000 positions. betweenClosed hands out a reused mutable position,
        // and pos is only read within one iteration.
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                // Counts use the full state text, properties included, and cover every non-air
                // block, including those the listing below skips.
                counts.merge(state.toString(), 1, Integer::sum);
                // The filter matches substrings of the block's text rather than the state's, so
                // properties are ignored and any block whose text contains one of the three words
                // is left out of the listing.
                String name = state.getBlock().toString();
                // glass, logs and wire only show up in the counts
                if (!name.contains("glass") && !name.contains("log") && !name.contains("redstone_wire")) {
                    lines.append("  ").append(pos.toShortString()).append(" ").append(state).append('\n');
                }
            }
            // Block entities get their own line with their block, whether or not the position was
            // listed above.
            if (level.getBlockEntity(pos) != null) {
                lines.append("  BE ").append(pos.toShortString()).append(" ").append(state.getBlock()).append('\n');
            }
        }
        // The counts are appended after all the per-position lines.
        counts.forEach((name, amount) -> lines.append("  ").append(amount).append(" x ").append(name).append('\n'));
        // Entities are searched in the box grown by 2 blocks on every side: a box spanning x 0 to
        // 9 covers 0 to 10 as an AABB and -2 to 12 after inflating. The null excluded entity and
        // the always-true filter keep every entity found.
        for (Entity entity : level.getEntities((Entity) null,
                AABB.of(box).inflate(2), e -> true)) {
            lines.append("  entity ").append(entity).append('\n');
        }
        reply(context.getSource(), lines.toString());
        return Command.SINGLE_SUCCESS;
    }

    /** Lists structure references, starts and the piece at a position, in the real world and the sandbox. */
    private static int structures(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
        StringBuilder lines = new StringBuilder();
        // The real level and its sandbox are reported in that order, at the same position.
        for (ServerLevel level : List.of(source.getLevel(), source.getServer().getLevel(Sandbox.sandboxFor(source.getLevel())))) {
            // getChunk on a server level loads the chunk when needed, so this command can pull in
            // an unloaded chunk in either level.
            ChunkAccess chunk = level.getChunk(pos);
            lines.append(level.dimension().identifier()).append(" chunk ").append(chunk.getPos()).append(":\n");
            // References map each structure to packed chunk positions; these are unpacked into
            // ChunkPos values, and the structure is named by its registry key.
            chunk.getAllReferences().forEach((structure, refs) -> lines.append("  reference ")
                .append(level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure))
                .append(" -> ").append(refs.longStream().mapToObj(ChunkPos::unpack).toList()).append('\n'));
            // Starts are the structures whose start is stored in this chunk, each printed with its
            // whole bounding box.
            chunk.getAllStarts().forEach((structure, start) -> lines.append("  start ")
                .append(level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure))
                .append(" box ").append(start.getBoundingBox()).append('\n'));
            // The predicate accepts every structure; when no piece covers the position, the
            // returned start is invalid and "none" is printed.
            StructureStart at =
                level.structureManager().getStructureWithPieceAt(pos, structure -> true);
            lines.append("  piece at pos: ").append(at.isValid() ? at.getBoundingBox() : "none").append('\n');
        }
        reply(source, lines.toString());
        return Command.SINGLE_SUCCESS;
    }

    /** Villager and zombie states near a point, in the real world and the sandbox. */
    private static int villagers(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        BlockPos center = BlockPosArgument.getBlockPos(context, "center");
        StringBuilder lines = new StringBuilder();
        for (ServerLevel level : List.of(source.getLevel(), source.getServer().getLevel(Sandbox.sandboxFor(source.getLevel())))) {
            lines.append(level.dimension().identifier()).append(" (gameTime ").append(level.getGameTime()).append("):\n");
            // The search box is the center block grown by 16 on every side, 33 blocks across on
            // each axis, and the same box is used in both levels.
            AABB box = new AABB(center).inflate(16);
            for (Villager villager : level.getEntitiesOfClass(Villager.class, box)) {
                // Each villager line reads the brain directly: whether PANIC is the active
                // activity, the raw NEAREST_HOSTILE, LAST_SLEPT and HOME memories, and whether
                // GOLEM_DETECTED_RECENTLY holds any value.
                Brain<Villager> brain = villager.getBrain();
                // wantsToSpawnGolem is asked with the level's own game time, so real and sandbox
                // villagers are each judged against their own clock.
                lines.append("  villager ").append(villager.blockPosition().toShortString())
                    .append(" sleeping=").append(villager.isSleeping())
                    .append(" panic=").append(brain.isActive(Activity.PANIC))
                    .append(" hostile=").append(brain.getMemoryInternal(MemoryModuleType.NEAREST_HOSTILE))
                    .append(" golemSeen=").append(brain.hasMemoryValue(MemoryModuleType.GOLEM_DETECTED_RECENTLY))
                    .append(" lastSlept=").append(brain.getMemoryInternal(MemoryModuleType.LAST_SLEPT))
                    .append(" home=").append(brain.getMemoryInternal(MemoryModuleType.HOME))
                    .append(" wantsGolem=").append(villager.wantsToSpawnGolem(level.getGameTime()))
                    .append('\n');
            }
            // Zombies in the same box get one line each, with their exact position and alive
            // state.
            for (Zombie zombie : level.getEntitiesOfClass(Zombie.class, box)) {
                lines.append("  zombie ").append(zombie.position()).append(" alive=").append(zombie.isAlive()).append('\n');
            }
        }
        reply(source, lines.toString());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Counts by iteration because the entity iterable passed in exposes no size, so the cost grows
     * with the number of elements.
     */
    private static int count(Iterable<?> iterable) {
        int amount = 0;
        for (Object ignored : iterable) {
            amount++;
        }
        return amount;
    }
}
