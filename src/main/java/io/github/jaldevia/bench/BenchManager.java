package io.github.jaldevia.bench;

import io.github.jaldevia.JaldeVia;
import io.github.jaldevia.JaldeViaConfig;
import io.github.jaldevia.sandbox.Sandbox;
import io.github.jaldevia.text.Lang;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Owns the benchmark queue and ticks the active run on a rolling time budget. */
public final class BenchManager {

    /**
     * The queue holds only waiting runs. A run leaves it when the tick loop polls it to become
     * active.
     */
    private static final ArrayDeque<BenchRun> QUEUE = new ArrayDeque<>();
    /** Finished results by player, kept until overwritten or shutdown. */
    private static final Map<UUID, BenchRun> LAST_RESULTS = new HashMap<>();
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();
    private static @Nullable BenchRun active;
    /** Players with a result waiting that they have not seen yet (they were offline). */
    private static final Set<UUID> UNSEEN = new HashSet<>();
    /** Target total tick time in nanoseconds, real world and benchmarking together. */
    private static final long TARGET_TICK_NANOS = 45_000_000L;
    /** Slice granted even when a busy tick looks already overrun, so tests finish eventually. */
    private static final long MIN_BUDGET_NANOS = 2_000_000L;
    /** Tick time spent on benchmarking itself, smoothed — subtracted from the total. */
    private static long ownNanos;
    /**
     * This placeholder holds defaults until init replaces it with the loaded config.
     */
    private static JaldeViaConfig config = new JaldeViaConfig();

    private BenchManager() {
    }

    public static void init(JaldeViaConfig loadedConfig) {
        config = loadedConfig;
        ServerTickEvents.END_SERVER_TICK.register(BenchManager::tick);
        // Entities joining the sandbox are forwarded to the active run.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // A local copy keeps the null check and the call on the same run.
            BenchRun run = active;
            if (run != null && level == run.sandbox()) run.onEntityAdded(entity);
        });
        // Deaths fan out across worlds, so the sandbox filter has to happen here.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            BenchRun run = active;
            if (run != null && entity.level() == run.sandbox()) run.onEntityDied(entity);
        });
        // Finished results survive a disconnect; we have to volunteer them when the player returns.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            Watchers.onJoin(player);
            // remove() succeeds only once per result, so the join notice is sent once.
            if (UNSEEN.remove(player.getUUID())) {
                // One clickable line instead of the full report.
                Lang.Language lang = Lang.of(player);
                player.sendSystemMessage(Lang.tr(lang, "result.ready").withStyle(s -> s
                        .withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent.RunCommand("/jaldevia result"))
                        .withHoverEvent(new HoverEvent.ShowText(Lang.tr(lang, "result.ready.hover")))));
            }
        });
        // On shutdown the active run is cancelled without complete(), so it produces no report and
        // no stored result.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (active != null) {
                active.cancel();
                active = null;
            }
            QUEUE.clear();
            SELECTIONS.clear();
            LAST_RESULTS.clear();
            UNSEEN.clear();
        });
    }

    public static JaldeViaConfig config() {
        return config;
    }

    public static Selection selection(ServerPlayer player) {
        // A selection is created on first use and kept until server shutdown.
        return SELECTIONS.computeIfAbsent(player.getUUID(), id -> new Selection());
    }

    /** Returns this test's position in the waiting line; {@code 0} means it starts immediately. */
    public static int enqueue(BenchRun run) {
        QUEUE.add(run);
        // Example: nothing active and the queue empty, so adding gives size 1 and returns 0. With
        // a run active and one already waiting, this returns 2.
        return active == null ? QUEUE.size() - 1 : QUEUE.size();
    }

    /** The active or queued test a player owns, if any. */
    public static @Nullable BenchRun runOf(UUID owner) {
        // The active run is checked before the queue, and only the first match is returned.
        if (active != null && active.ownerId().equals(owner)) {
            return active;
        }
        for (BenchRun run : QUEUE) {
            if (run.ownerId().equals(owner)) {
                return run;
            }
        }
        return null;
    }

    /** True if the sandbox is busy. */
    public static boolean isSandboxInUse(ServerLevel sandbox) {
        return Sandbox.isBusy(sandbox);
    }

    /** Cancels the owner's active or queued benchmark; returns false if there was none. */
    public static boolean cancel(MinecraftServer server, UUID owner) {
        if (active != null && active.ownerId().equals(owner)) {
            active.cancel();
            // complete() runs before active is cleared, so the cancelled run is stored and
            // reported like a finished one.
            complete(server, active); // publishes the report of the cancelled run
            active = null;
            return true;
        }
        Iterator<BenchRun> it = QUEUE.iterator();
        while (it.hasNext()) {
            if (it.next().ownerId().equals(owner)) {
                // A run removed from the queue never started, so it gets no report or stored
                // result.
                it.remove();
                return true;
            }
        }
        return false;
    }

    public static List<BenchRun> queued() {
        // The copy lets callers iterate while the live queue changes.
        return List.copyOf(QUEUE);
    }

    public static @Nullable BenchRun active() {
        return active;
    }

    /** The player's most recent finished benchmark, or null if they have none this session. */
    public static @Nullable BenchRun lastResult(UUID owner) {
        return LAST_RESULTS.get(owner);
    }

    // Event forwarders — only the active run cares.

    public static void onBlockChanged(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        BenchRun run = active;
        if (run != null && level == run.sandbox()) {
            run.onBlockChanged(pos, oldState, newState);
        }
    }

    public static void onNaturalMonsterSpawn(ServerLevel level) {
        BenchRun run = active;
        if (run != null && level == run.sandbox()) {
            run.onNaturalMonsterSpawn();
        }
    }

    public static void onExperience(ServerLevel level, int amount) {
        BenchRun run = active;
        if (run != null && level == run.sandbox()) {
            run.onExperience(amount);
        }
    }

    private static void tick(MinecraftServer server) {
        if (active == null) {
            // Runs start in enqueue order, one per tick at most, and start stepping in the same
            // tick.
            active = QUEUE.poll();
            if (active == null) {
                return;
            }
            active.start();
        }
        BenchRun run = active;
        // While frozen or sprinting the run makes no progress, and completion is not checked.
        if (!server.tickRateManager().runsNormally()) {
            // Frozen or sprinting: only refresh the boss bar.
            run.updateBossBar();
            return;
        }
        long start = System.nanoTime();
        long deadline = start + budgetNanos(server);
        boolean running;
        // The do-while guarantees at least one step per tick even when the deadline has already
        // passed. A yield from the run ends the slice early.
        do {
            running = run.step();
        } while (running && !run.consumeYield() && System.nanoTime() < deadline);
        // This is a moving average that weights the new sample 1/10. Example: 10 ms old, 20 ms
        // this tick gives (90 + 20) / 10 = 11 ms.
        ownNanos = (ownNanos * 9 + (System.nanoTime() - start)) / 10;
        run.updateBossBar();
        if (!running) {
            complete(server, run);
            active = null;
        }
    }

    /**
     * How long this tick may spend on benchmarking: the configured slice, capped by the real
     * time the world left over (our own cost from the previous tick excluded).
     */
    private static long budgetNanos(MinecraftServer server) {
        // Example: 25 ms configured, 30 ms average tick, 10 ms own gives realWorld 20 ms and 25 ms
        // left, so 25 ms. With a 50 ms average and 5 ms own, nothing is left and the 2 ms floor
        // applies.
        long configured = config.tickBudgetMs * 1_000_000L;
        long realWorld = Math.max(0, server.getAverageTickTimeNanos() - ownNanos);
        return Math.max(MIN_BUDGET_NANOS, Math.min(configured, TARGET_TICK_NANOS - realWorld));
    }

    private static void complete(MinecraftServer server, BenchRun run) {
        // This overwrites the owner's previous result. Offline owners are marked so that the join
        // handler announces it.
        Watchers.endOf(server, run);
        LAST_RESULTS.put(run.ownerId(), run);
        ServerPlayer owner = server.getPlayerList().getPlayer(run.ownerId());
        if (owner != null) {
            // Live reports arrive in the recipient's own language.
            for (Component line : BenchReport.build(run, Lang.of(owner))) {
                owner.sendSystemMessage(line);
            }
        } else {
            // Offline players are told on their next join.
            UNSEEN.add(run.ownerId());
        }
        // The log copy uses the console language.
        StringBuilder log = new StringBuilder("JaldeVia result for ").append(run.ownerName()).append(':');
        for (Component line : BenchReport.build(run, Lang.of((ServerPlayer) null))) {
            log.append(System.lineSeparator()).append(line.getString());
        }
        JaldeVia.LOGGER.info(log.toString());
    }
}
