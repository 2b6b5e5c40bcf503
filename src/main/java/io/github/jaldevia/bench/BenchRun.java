/*
 * Benchmarks a copied farm inside a sandbox level. start() must run before step(), because it
 * marks the level busy, installs the observer and adds the chunk tickets that finish() later
 * releases. Each step() dispatches on the current Phase. The phases only move forward, from
 * loading the copied chunks through an empty-sandbox timing baseline, placing the snapshot,
 * waiting for light and warmup, to one or more measured trials, and finish() is the only way to
 * reach DONE, whether on success, failure, lag or cancel. During MEASURE the event hooks add to
 * counters shared with the tick loop, and each trial's counters become one TrialResult. Items are
 * counted either by emptying the given output containers every tick or, when there are none, by
 * comparing container totals inside the farm box at trial start and end.
 */
package io.github.jaldevia.bench;

import io.github.jaldevia.JaldeVia;
import io.github.jaldevia.sandbox.Observer;
import io.github.jaldevia.sandbox.Sandbox;
import io.github.jaldevia.sandbox.SandboxTicker;
import io.github.jaldevia.text.Lang;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One farm running its test in a sandbox. A small state machine: each call
 * of {@link #step()} advances the current phase by one step.
 *
 * <pre>
 * LOADING   - wait for the farm chunks to load, then wipe the area.
 * BASELINE  - tick the empty sandbox to measure its own overhead.
 * PLACING   - place the copied farm into the sandbox.
 * SETTLING  - wait for the pending light tasks.
 * WARMUP    - tick for `warmupTicks`, draining the outputs without counting.
 * MEASURE   - for each trial: tick for `measureTicks` and count the output.
 * </pre>
 */
public final class BenchRun
{
    /**
     * Lower bound on LOADING steps before moving on, even when every copied chunk is already
     * loaded and ticking.
     */
    private static final int MIN_LOADING_TICKS = 5;
    /**
     * LOADING fails the run with error.sandbox_not_loaded once phaseTicks exceeds this while some
     * copied chunk is still not loaded, that is on step 601.
     */
    private static final int MAX_LOADING_TICKS = 600;
    /**
     * Used twice: as the longest LOADING waits for entity ticking before going on with a warning,
     * and as the ticksDone threshold below which remainingSeconds reports -1.
     */
    private static final int SETTLE_TICKS = 100;
    /**
     * Number of empty-sandbox ticks timed in BASELINE; lagMs divides baselineNanos by this to get
     * the per-tick overhead.
     */
    private static final int BASELINE_TICKS = 40;
    /**
     * Extra chunks added on every side of the radius computed in wipe().
     */
    private static final int WIPE_MARGIN_CHUNKS = 4;
    /**
     * Caps calls to SandboxPlacer.claimPois during warmup at 40, since the counter is
     * post-incremented from 0.
     */
    private static final int MAX_CLAIM_ATTEMPTS = 40;
    /**
     * Upper bound on SETTLING steps while the light future has not completed.
     */
    private static final int MAX_SETTLING_TICKS = 200;

    /**
     * Phases only advance in declaration order, with MEASURE repeating once per trial; DONE is set
     * solely by finish() and is terminal.
     */
    public enum Phase
    {
        LOADING, BASELINE, PLACING, SETTLING, WARMUP, MEASURE, DONE
    }

    private final MinecraftServer server;
    private final UUID ownerId;
    private final String ownerName;
    private final FarmSnapshot snapshot;
    private final ServerLevel sandbox;
    private final Vec3 afk;
    private final boolean afkDefaulted;
    /**
     * Output containers emptied on every warmup and measure tick; when this is empty, items are
     * counted from container totals instead.
     */
    private final List<BlockPos> outputs;
    private final BenchSettings settings;
    /**
     * Chunks copied from the original world; start() gives them region tickets, finish() removes
     * them, and LOADING waits for them.
     */
    private final List<ChunkPos> farmChunks = new ArrayList<>();
    private final List<Lang.Msg> warnings = new ArrayList<>();
    private final List<TrialResult> results = new ArrayList<>();
    private final ServerBossEvent bossBar;

    private Phase phase = Phase.LOADING;
    /**
     * Index of the current trial, always equal to the number of TrialResults recorded so far.
     */
    private int trial;
    /**
     * Steps spent in the current phase; reset to 0 on each transition and between trials.
     */
    private int phaseTicks;
    /**
     * Ticks counted toward progress, only warmup and measure ticks, which matches
     * BenchSettings.totalTicks; loading and baseline ticks are not counted.
     */
    private long ticksDone;
    private @Nullable Observer observer;
    /**
     * Positions returned by SandboxPlacer.place that still need their POI claimed; retried on each
     * warmup step.
     */
    private List<BlockPos> pendingClaims = List.of();
    private int claimAttempts;
    /**
     * Per-trial counters; resetCounters swaps in new maps rather than clearing them, so maps
     * already passed to a TrialResult are not changed by later counting.
     */
    private Object2LongOpenHashMap<Item> items = new Object2LongOpenHashMap<>();
    /**
     * Container totals at the start of the current trial, used only when there are no outputs.
     */
    private Object2LongOpenHashMap<Item> startTotals = new Object2LongOpenHashMap<>();
    private Object2LongOpenHashMap<EntityType<?>> spawned = new Object2LongOpenHashMap<>();
    private Object2LongOpenHashMap<EntityType<?>> died = new Object2LongOpenHashMap<>();
    private long experience;
    /**
     * Counted during MEASURE across all trials and never reset between trials.
     */
    private long naturalMonsterSpawns;
    /**
     * Block-change counts over every measured tick of every trial; unlike the per-trial counters
     * it is never reset.
     */
    private final Object2IntOpenHashMap<Block> activity = new Object2IntOpenHashMap<>();
    private long measureNanos;
    private long baselineNanos;
    private int simulationDistance;
    /**
     * Limits the full-container warning to once per run.
     */
    private boolean fullWarned;
    /**
     * wallStart and wallEnd are System.nanoTime readings that bound the run; speed() uses wallEnd
     * once the phase is DONE.
     */
    private long wallStart;
    private long wallEnd;
    private boolean cancelled;
    /**
     * Set by the LOADING and SETTLING steps, then read and cleared by consumeYield.
     */
    private boolean yieldRequested;
    /**
     * Completes when the light engine's pending tasks for the farm's corner chunk are done; null
     * outside SETTLING.
     */
    private @Nullable CompletableFuture<?> lightSettled;

    /** Number of ticks averaged per lag check. */
    private static final int LAG_WINDOW = 200;
    /** Time the sandbox ticks alone cost since the last window check. */
    private long lagNanos;
    /**
     * The lag window spans warmup and measure ticks and is not reset between phases or trials.
     */
    private int lagTicks;

    /**
     * Reason the run failed, or null; it is set just before finish() on a loading timeout, on lag,
     * or on an exception in a step.
     */
    private Lang.@Nullable Msg failure;

    public BenchRun(MinecraftServer server,
                    UUID ownerId,
                    String ownerName,
                    FarmSnapshot snapshot,
                    ServerLevel sandbox,
                    Vec3 afk,
                    boolean afkDefaulted,
                    List<BlockPos> outputs,
                    BenchSettings settings)
    {
        this.server = server;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.snapshot = snapshot;
        this.sandbox = sandbox;
        this.afk = afk;
        this.afkDefaulted = afkDefaulted;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the run; it throws on null elements.
        this.outputs = List.copyOf(outputs);
        this.settings = settings;

        // The copied chunks stay fixed for the run, and start() and finish() add and remove
        // tickets for exactly this list.
        this.farmChunks.addAll(snapshot.copiedChunks());

        if (snapshot.missingSurroundings() > 0)
        {
            this.warnings.add(new Lang.Msg("warn.surroundings_missing", snapshot.missingSurroundings()));
        }

        if (snapshot.skippedEntities() > 0)
        {
            this.warnings.add(new Lang.Msg("warn.skipped_entities", snapshot.skippedEntities()));
        }

        // Created once per run; updateBossBar shows it only to the owner, and finish() removes all
        // its players.
        this.bossBar = new ServerBossEvent(
            UUID.randomUUID(),
            Component.literal("JaldeVia"),
            BossEvent.BossBarColor.GREEN,
            BossEvent.BossBarOverlay.PROGRESS
        );
    }

    /** Starts the run: claims the sandbox and loads the farm chunks. */
    void start()
    {
        // Wall-clock start for speed(). It includes loading, baseline, placing and settling time,
        // even though those ticks are not counted in ticksDone.
        this.wallStart = System.nanoTime();
        // Read once, then passed to the Observer and quoted in the chunk warning.
        this.simulationDistance = server.getPlayerList().getSimulationDistance();

        // mark the sandbox as busy with this run and set up its observer
        Sandbox.setBusy(this.sandbox, this);
        // finish() releases the observer and the busy mark in its finally block, and wipes only
        // when this observer is non-null.
        this.observer = new Observer(this.sandbox, this.afk, this.simulationDistance);
        Sandbox.setObserver(this.sandbox, this.observer);

        // keep the copied chunks loaded
        for (final ChunkPos pos : this.farmChunks)
        {
            // Radius 0 tickets hold just each copied chunk; finish() removes them with the same
            // arguments.
            this.sandbox.getChunkSource().addTicketWithRadius(JaldeVia.REGION_TICKET, pos, 0);
        }

        // load every chunk covering the farm's box
        final BoundingBox box = this.snapshot.box();

        // Shifting right by 4 floors block coordinates to chunk coordinates, negatives included:
        // minX -5 gives chunk -1 and maxX 20 gives chunk 1, so chunks -1 through 1 are requested.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
        {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++)
            {
                // Requests each chunk of the box; the returned chunk is unused.
                this.sandbox.getChunk(cx, cz);
            }
        }
    }

    /** Returns whether this run asked to give up its turn, and clears the request. */
    boolean consumeYield()
    {
        // Read and cleared together, so a yield request set by one step is reported only once.
        final boolean requested = this.yieldRequested;
        this.yieldRequested = false;

        return requested;
    }

    /** Advances one phase step. @return {@code false} once the run is over. */
    boolean step()
    {
        // An exception thrown by a phase becomes a failed run, with error.crashed holding its
        // message and finish() releasing the sandbox, instead of propagating to the caller.
        try
        {
            switch (this.phase)
            {
                case LOADING -> this.stepLoading();
                case BASELINE -> this.stepBaseline();
                case PLACING -> this.stepPlacing();
                case SETTLING -> this.stepSettling();
                case WARMUP -> this.stepWarmup();
                case MEASURE -> this.stepMeasure();
                // DONE does nothing, so further step() calls after the end keep returning false.
                case DONE -> { /* finished */ }
            }
        }
        catch (RuntimeException e)
        {
            JaldeVia.LOGGER.error("JaldeVia test of {} failed", this.ownerName, e);
            this.failure = new Lang.Msg("error.crashed", String.valueOf(e.getMessage()));
            this.finish();
        }

        return this.phase != Phase.DONE;
    }

    private void stepLoading()
    {
        this.yieldRequested = true;
        // The sandbox ticks while waiting so that chunk loading and entity ticking can progress;
        // these ticks are not added to ticksDone.
        SandboxTicker.tick(this.sandbox);
        this.phaseTicks++;

        // getChunkNow returns null for chunks that are not fully loaded, so this is true only once
        // every copied chunk is present.
        final boolean loaded = this.farmChunks.stream()
            .allMatch(c -> this.sandbox.getChunkSource().getChunkNow(c.x(), c.z()) != null);

        if (!loaded)
        {
            if (this.phaseTicks > MAX_LOADING_TICKS)
            {
                this.failure = new Lang.Msg("error.sandbox_not_loaded");
                this.finish();
            }

            return;
        }

        // Chunks whose entities are not ticking yet are waited for only up to
        // SETTLE_TICKS; after that the run goes on with a warning.
        final long ticking = this.farmChunks.stream()
            .filter(this.sandbox::areEntitiesActuallyLoadedAndTicking)
            .count();

        // Moves on after at least 5 steps once every copied chunk ticks entities, or at step 100
        // regardless. If 2 of 9 chunks still do not tick at step 100, warn.chunks reports 2 of 9
        // along with the simulation distance.
        if (this.phaseTicks >= MIN_LOADING_TICKS && (ticking == this.farmChunks.size()
            || this.phaseTicks >= SETTLE_TICKS))
        {
            if (ticking < this.farmChunks.size())
            {
                this.warnings.add(new Lang.Msg("warn.chunks",
                    this.farmChunks.size() - ticking, this.farmChunks.size(), this.simulationDistance));
            }

            // The area is wiped before the baseline so that the timing measures an empty sandbox.
            this.wipe();
            this.phase = Phase.BASELINE;
            this.phaseTicks = 0;
        }
    }

    private void stepBaseline()
    {
        final long start = System.nanoTime();
        SandboxTicker.tick(this.sandbox);
        // Only the tick itself is timed; baselineNanos totals the 40 ticks, and lagMs turns that
        // into a per-tick average.
        this.baselineNanos += System.nanoTime() - start;

        if (++this.phaseTicks >= BASELINE_TICKS)
        {
            this.phase = Phase.PLACING;
            this.phaseTicks = 0;
        }
    }

    private void stepPlacing()
    {
        final long started = System.nanoTime();

        // Wiping again clears whatever the baseline ticks left behind before the snapshot is
        // placed.
        this.wipe();

        // The collector is closed right after placing and reports its problems through the mod
        // logger.
        try (final ProblemReporter.ScopedCollector reporter =
                 new ProblemReporter.ScopedCollector(JaldeVia.LOGGER))
        {
            // The returned positions still need POI claims, which claimPendingPois retries during
            // warmup.
            this.pendingClaims = SandboxPlacer.place(this.snapshot, this.sandbox, reporter);
        }

        JaldeVia.LOGGER.info("Placed the farm of {} into {} in {} ms",
            this.ownerName,
            this.sandbox.dimension().identifier(),
            (System.nanoTime() - started) / 1_000_000L);

        this.claimAttempts = 0;
        // beginMeasuring clears the counters again before the first trial.
        this.resetCounters();

        // Ask the light engine to report when its pending tasks for the
        // farm's corner chunk are done; SETTLING waits for that.
        final ChunkPos farmChunk = ChunkPos.containing(
            new BlockPos(this.snapshot.box().minX(), 0, this.snapshot.box().minZ()));

        // Only the chunk holding the box's minimum X and Z corner is waited on; the y of 0 does
        // not affect the chunk position.
        this.lightSettled = this.sandbox.getChunkSource().getLightEngine()
            .waitForPendingTasks(farmChunk.x(), farmChunk.z());

        this.phase = Phase.SETTLING;
        this.phaseTicks = 0;
    }

    /**
     * Lets the light engine finish the updates started in {@link #stepPlacing()},
     * giving up after {@code MAX_SETTLING_TICKS} steps.
     */
    private void stepSettling()
    {
        this.yieldRequested = true;
        // Each settling step prompts the light engine to run its queued updates.
        this.sandbox.getChunkSource().getLightEngine().tryScheduleUpdate();

        // && binds tighter than ||, and ++phaseTicks runs only while the future is not done. The
        // phase therefore ends as soon as the future completes, or on the 201st step without it.
        if (this.lightSettled != null && this.lightSettled.isDone() || ++this.phaseTicks > MAX_SETTLING_TICKS)
        {
            this.lightSettled = null;
            this.phase = Phase.WARMUP;
            this.phaseTicks = 0;
        }
    }

    private void stepWarmup()
    {
        // POI claims are retried before the tick on every warmup step, including the step that
        // ends warmup.
        this.claimPendingPois();

        // Checked before ticking, so exactly warmupTicks ticks run: with 600, steps 1 to 600 tick
        // and step 601 starts measuring without ticking.
        if (this.phaseTicks >= this.settings.warmupTicks())
        {
            this.beginMeasuring();
            return;
        }

        final long start = System.nanoTime();
        SandboxTicker.tick(this.sandbox);
        // Warmup ticks feed the lag window too, so a lag failure can end the run before any trial.
        this.checkLag(System.nanoTime() - start);

        this.ticksDone++;
        this.phaseTicks++;

        // empty the outputs without counting during warmup
        this.drainOutputs(false);
    }

    /**
     * Warmup just ended and measuring is about to start.
     *
     * <p>On the first trial the sandbox light is compared with the captured
     * light. Without output containers, the container totals at this point
     * become the starting totals of the trial.
     */
    private void beginMeasuring()
    {
        // beginMeasuring is reached only once per run, so the light check also runs once.
        if (this.trial == 0)
        {
            this.checkLight();
        }

        if (this.outputs.isEmpty())
        {
            // Taken before counting starts; endTrial subtracts it from the end totals. The
            // full-container warning is not raised for this snapshot.
            this.startTotals = this.containerTotals(false);
        }

        this.resetCounters();
        this.phase = Phase.MEASURE;
        this.phaseTicks = 0;
    }

    private void stepMeasure()
    {
        final long start = System.nanoTime();
        SandboxTicker.tick(this.sandbox);
        final long took = System.nanoTime() - start;
        this.measureNanos += took;
        // The same measured time feeds both the trial's measureNanos and the lag window.
        this.checkLag(took);

        this.ticksDone++;
        this.phaseTicks++;

        // Outputs are drained after the tick, so items that arrive on a trial's final tick still
        // belong to that trial.
        this.drainOutputs(true);

        // A lag failure may have finished the run on this tick; then no trial is recorded.
        if (this.phase == Phase.MEASURE && this.phaseTicks >= this.settings.measureTicks())
        {
            this.endTrial();
        }
    }

    /**
     * Averages the sandbox tick time over {@code LAG_WINDOW} ticks and fails
     * the run if it exceeds the configured maximum.
     */
    private void checkLag(final long tickNanos)
    {
        this.lagNanos += tickNanos;

        if (++this.lagTicks < LAG_WINDOW)
        {
            return;
        }

        // Window average in milliseconds: 200 ticks totalling 1,000,000,000 ns give 5.0 ms, which
        // is compared with maxSandboxTickMs from the config.
        final double ms = (double) this.lagNanos / this.lagTicks / 1_000_000.0;
        this.lagNanos = 0L;
        this.lagTicks = 0;

        // The DONE check keeps a run that has already finished from being failed and finished
        // again.
        if (ms > BenchManager.config().maxSandboxTickMs && this.phase != Phase.DONE)
        {
            this.failure = new Lang.Msg("error.too_laggy", ms, BenchManager.config().maxSandboxTickMs);
            this.finish();
        }
    }

    private void endTrial()
    {
        // Stays null when outputs exist, because their items were already counted tick by tick in
        // drainOutputs.
        Object2LongOpenHashMap<Item> end = null;

        if (this.outputs.isEmpty())
        {
            end = this.containerTotals(true);

            // count only what was gained over the trial's starting totals
            for (final var entry : end.object2LongEntrySet())
            {
                // Only gains count: 64 cobblestone at the start and 100 at the end add 36. An item
                // whose total fell adds nothing, and an item absent at the start has a starting
                // total of 0.
                final long gained = entry.getLongValue() - this.startTotals.getLong(entry.getKey());

                if (gained > 0)
                {
                    this.items.addTo(entry.getKey(), gained);
                }
            }
        }

        // The TrialResult receives the current maps; resetCounters later replaces these fields
        // with new maps instead of clearing them.
        this.results.add(new TrialResult(this.items, this.spawned, this.died,
            this.experience, this.phaseTicks, this.measureNanos));
        this.trial++;

        // Later trials stay in MEASURE without a new warmup. This trial's end totals become the
        // next start, so no item is counted twice.
        if (this.trial < this.settings.trials())
        {
            if (end != null)
            {
                this.startTotals = end;
            }

            this.resetCounters();
            this.phaseTicks = 0;
        }
        else
        {
            // After the last trial the run ends, with trial equal to settings.trials().
            this.finish();
        }
    }

    private void resetCounters()
    {
        this.items = new Object2LongOpenHashMap<>();
        this.spawned = new Object2LongOpenHashMap<>();
        this.died = new Object2LongOpenHashMap<>();
        this.experience = 0L;
        // measureNanos is per trial, while baselineNanos, activity and naturalMonsterSpawns are
        // kept across trials.
        this.measureNanos = 0L;
    }

    private void claimPendingPois()
    {
        // Because of the post-increment, attempts 0 to 39 go ahead, at most 40 calls; an empty
        // list returns without using up an attempt.
        if (this.pendingClaims.isEmpty() || this.claimAttempts++ >= MAX_CLAIM_ATTEMPTS)
        {
            return;
        }

        // claimPois returns the positions still unclaimed, and these replace the pending list.
        this.pendingClaims = SandboxPlacer.claimPois(this.sandbox, this.pendingClaims);
    }

    /**
     * Empties the output containers, counting their items when {@code count}
     * is set.
     */
    private void drainOutputs(final boolean count)
    {
        for (final BlockPos pos : this.outputs)
        {
            // Positions with no container are skipped on every tick rather than failing the run.
            final Container container = HopperBlockEntity.getContainerAt(this.sandbox, pos);

            if (container == null)
            {
                continue;
            }

            boolean changed = false;

            for (int slot = 0; slot < container.getContainerSize(); slot++)
            {
                final ItemStack stack = container.getItem(slot);

                if (stack.isEmpty())
                {
                    continue;
                }

                // During warmup count is false, so items are removed without being added to items.
                if (count)
                {
                    this.items.addTo(stack.getItem(), stack.getCount());
                }

                container.setItem(slot, ItemStack.EMPTY);
                changed = true;
            }

            // setChanged runs once per container, and only when some slot was emptied.
            if (changed)
            {
                container.setChanged();
            }
        }
    }

    /**
     * Sums the items in every container inside the farm's box - used when the
     * farm has no output containers.
     *
     * <p>When {@code warnIfFull} is set, completely full containers are
     * counted and reported once per run, naming one of them.
     */
    private Object2LongOpenHashMap<Item> containerTotals(final boolean warnIfFull)
    {
        final Object2LongOpenHashMap<Item> totals = new Object2LongOpenHashMap<>();
        final BoundingBox box = this.snapshot.box();
        final List<Container> containers = new ArrayList<>();
        final List<BlockPos> positions = new ArrayList<>();

        // Only block entities in loaded copied chunks are scanned, and the box test drops those
        // lying outside the farm.
        for (final ChunkPos chunkPos : this.farmChunks)
        {
            final LevelChunk chunk = this.sandbox.getChunkSource().getChunkNow(chunkPos.x(), chunkPos.z());

            if (chunk == null)
            {
                continue;
            }

            for (final BlockEntity blockEntity : chunk.getBlockEntities().values())
            {
                if (blockEntity instanceof Container container
                    && box.isInside(blockEntity.getBlockPos()))
                {
                    containers.add(container);
                    positions.add(blockEntity.getBlockPos());
                }
            }
        }

        // entities that are containers, such as chest minecarts
        for (final var entity : this.sandbox.getEntities((Entity) null, AABB.of(box),
            e -> e instanceof Container))
        {
            // Container entities inside the box's AABB are included, and their block position is
            // used when one is named as full.
            containers.add((Container) entity);
            positions.add(entity.blockPosition());
        }

        int full = 0;
        BlockPos example = null;

        for (int i = 0; i < containers.size(); i++)
        {
            final Container container = containers.get(i);
            // A container starts as full only if it has slots, and any empty slot or stack below
            // its max size clears that. A chest whose 27 slots each hold 64 cobblestone is full;
            // one holding a stack of 63 is not.
            boolean isFull = container.getContainerSize() > 0;

            for (int slot = 0; slot < container.getContainerSize(); slot++)
            {
                final ItemStack stack = container.getItem(slot);

                if (stack.isEmpty())
                {
                    isFull = false;
                    continue;
                }

                totals.addTo(stack.getItem(), stack.getCount());

                if (stack.getCount() < stack.getMaxStackSize())
                {
                    isFull = false;
                }
            }

            if (isFull)
            {
                full++;

                if (example == null)
                {
                    // The first full container in scan order is the one named in the warning.
                    example = positions.get(i);
                }
            }
        }

        // Only endTrial passes true, and fullWarned limits the warning to once across all trials.
        if (warnIfFull && full > 0 && !this.fullWarned)
        {
            this.fullWarned = true;
            this.warnings.add(new Lang.Msg("warn.full", full, Lang.pos(example)));
        }

        return totals;
    }

    /**
     * Compares the sandbox light of every air block in the farm's box with the
     * captured light, and warns with the worst mismatch if any differ.
     */
    private void checkLight()
    {
        final BoundingBox box = this.snapshot.box();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        int compared = 0;
        int mismatched = 0;
        int worstDiff = 0;
        BlockPos worst = null;
        int worstReal = 0;
        int worstTest = 0;

        for (int y = box.minY(); y <= box.maxY(); y++)
        {
            for (int z = box.minZ(); z <= box.maxZ(); z++)
            {
                for (int x = box.minX(); x <= box.maxX(); x++)
                {
                    // Only positions that are air in the captured state are compared; other blocks
                    // are skipped.
                    if (!this.snapshot.state(x, y, z).isAir())
                    {
                        continue;
                    }

                    pos.set(x, y, z);
                    compared++;

                    final int realSky = this.snapshot.skyLight(x, y, z);
                    final int realBlock = this.snapshot.blockLight(x, y, z);
                    final int testSky = this.sandbox.getBrightness(LightLayer.SKY, pos);
                    final int testBlock = this.sandbox.getBrightness(LightLayer.BLOCK, pos);
                    // The mismatch is the larger of the sky and block differences: captured sky 15
                    // and block 0 against sandbox sky 12 and block 2 give max(3, 2) = 3.
                    final int diff = Math.max(
                        Math.abs(realSky - testSky),
                        Math.abs(realBlock - testBlock));

                    if (diff > 0)
                    {
                        mismatched++;

                        // Strictly greater, so among equal worst differences the first position in
                        // y, z, x order is kept.
                        if (diff > worstDiff)
                        {
                            worstDiff = diff;
                            // immutable() copies the cursor, which keeps moving through the loop.
                            worst = pos.immutable();
                            // The reported real and test levels are each the brighter of the two
                            // layers, not necessarily the layer that differed.
                            worstReal = Math.max(realSky, realBlock);
                            worstTest = Math.max(testSky, testBlock);
                        }
                    }
                }
            }
        }

        if (mismatched > 0)
        {
            this.warnings.add(new Lang.Msg("warn.light",
                mismatched, compared, Lang.pos(worst), worstReal, worstTest));
        }
    }

    private void wipe()
    {
        // Works on the snapshot's chunk area, not the farm box.
        final BoundingBox box = this.snapshot.chunkArea();
        final int minCx = box.minX() >> 4;
        final int maxCx = box.maxX() >> 4;
        final int minCz = box.minZ() >> 4;
        final int maxCz = box.maxZ() >> 4;
        // The center is the floored midpoint chunk, and the radius is half the larger span plus 1
        // plus the margin. Chunks -2..3 by 0..1 give center (0, 0) and radius 5 / 2 + 1 + 4 = 7.
        final ChunkPos center = new ChunkPos((minCx + maxCx) >> 1, (minCz + maxCz) >> 1);
        final int radius = Math.max(maxCx - minCx, maxCz - minCz) / 2 + 1 + WIPE_MARGIN_CHUNKS;

        SandboxPlacer.wipe(this.sandbox, center, radius);
    }

    /** Stops the run unless it is already done. */
    void cancel()
    {
        // Cancelling a finished run does nothing, so cancelled stays false for completed or failed
        // runs.
        if (this.phase != Phase.DONE)
        {
            this.cancelled = true;
            this.finish();
        }
    }

    private void finish()
    {
        this.wallEnd = System.nanoTime();
        // DONE is set before the wipe, so the event hooks stop counting and step() reports the end
        // even if the wipe throws.
        this.phase = Phase.DONE;

        try
        {
            // clear the farm out of the sandbox
            if (this.observer != null)
            {
                this.wipe();
            }
        }
        finally
        {
            // release the level even if the wipe fails
            Sandbox.setObserver(this.sandbox, null);
            this.observer = null;

            for (final ChunkPos pos : this.farmChunks)
            {
                // Tickets are removed with the same ticket type, position and radius that start()
                // used.
                this.sandbox.getChunkSource().removeTicketWithRadius(JaldeVia.REGION_TICKET, pos, 0);
            }

            Sandbox.setBusy(this.sandbox, null);
            // Clears the bar at once instead of waiting for updateBossBar to see DONE.
            this.bossBar.removeAllPlayers();
        }
    }

    // ---------------------------------------------------------------- events

    private boolean inFarm(final Entity entity)
    {
        // Entities up to two blocks outside the farm box count, so mobs at its edge are included.
        return this.snapshot.box().inflatedBy(2).isInside(entity.blockPosition());
    }

    void onEntityAdded(final Entity entity)
    {
        // Only mobs added during MEASURE count, and additions made while SandboxPlacer is placing
        // are ignored.
        if (this.phase != Phase.MEASURE || !(entity instanceof Mob) || SandboxPlacer.isPlacing())
        {
            return;
        }

        if (this.inFarm(entity))
        {
            this.spawned.addTo(entity.getType(), 1L);
        }
    }

    void onEntityDied(final LivingEntity entity)
    {
        if (this.phase == Phase.MEASURE && this.inFarm(entity))
        {
            this.died.addTo(entity.getType(), 1L);
        }
    }

    void onBlockChanged(final BlockPos pos, final BlockState oldState, final BlockState newState)
    {
        if (this.phase == Phase.MEASURE && this.snapshot.box().isInside(pos))
        {
            // A change to air counts the removed block, and any other change counts the new block,
            // so breaking stone counts stone.
            this.activity.addTo(newState.isAir() ? oldState.getBlock() : newState.getBlock(), 1);
        }
    }

    void onNaturalMonsterSpawn()
    {
        if (this.phase == Phase.MEASURE)
        {
            this.naturalMonsterSpawns++;
        }
    }

    void onExperience(final int amount)
    {
        if (this.phase == Phase.MEASURE)
        {
            // Experience is per trial and is reset by resetCounters.
            this.experience += amount;
        }
    }

    // ----------------------------------------------------------------- HUD

    void updateBossBar()
    {
        // The bar follows the owner by id, so it is dropped while the owner is offline and added
        // again when they return.
        final ServerPlayer owner = this.server.getPlayerList().getPlayer(this.ownerId);

        if (owner == null || this.phase == Phase.DONE)
        {
            this.bossBar.removeAllPlayers();
            return;
        }

        if (!this.bossBar.getPlayers().contains(owner))
        {
            this.bossBar.addPlayer(owner);
        }

        final Lang.Language lang = Lang.of(owner);
        // Math.min keeps the bar's progress at or below 1.0.
        this.bossBar.setProgress((float) Math.min(1.0, this.progress()));

        // Until PLACING only a preparing label is shown; after that the label gives the trial,
        // percent, speed and ETA.
        if (this.phase == Phase.LOADING || this.phase == Phase.BASELINE)
        {
            this.bossBar.setName(Lang.tr(lang, "bossbar.preparing"));
            return;
        }

        // The percent is floored, so progress of 0.996 reads 99.
        this.bossBar.setName(Lang.tr(lang, "bossbar.running",
            Math.min(this.trial + 1, this.settings.trials()),
            this.settings.trials(),
            (int) Math.floor(this.progress() * 100.0),
            Lang.rate(lang, this.speed()),
            Lang.eta(this.remainingSeconds())));
    }

    /** @return remaining real seconds, or {@code -1} if not measurable yet. */
    public long remainingSeconds()
    {
        final double speed = this.speed();

        // No estimate until 100 ticks are counted and speed is positive. NORMAL totals 73,200
        // ticks; with 13,200 done at speed 2.0 the estimate is 60,000 / 40 = 1,500 s.
        if (speed <= 0.0 || this.ticksDone < SETTLE_TICKS)
        {
            return -1L;
        }

        return Math.round(Math.max(0L, this.settings.totalTicks() - this.ticksDone) / (speed * 20.0));
    }

    /** @return progress between 0 and 1. */
    public double progress()
    {
        // A total of zero ticks counts as complete, which avoids dividing by zero.
        return this.settings.totalTicks() == 0L ? 1.0 : (double) this.ticksDone / this.settings.totalTicks();
    }

    /** @return speed relative to normal game speed (1.0 = 20 ticks per real second). */
    public double speed()
    {
        final long end = this.phase == Phase.DONE ? this.wallEnd : System.nanoTime();
        final double seconds = (end - this.wallStart) / 1_000_000_000.0;

        // Counted ticks per wall second, divided by 20: 400 ticks in 10 s give 2.0. The elapsed
        // time includes loading and baseline, whose ticks are not counted, so early speeds read
        // low.
        return seconds <= 0.0 ? 0.0 : this.ticksDone / seconds / 20.0;
    }

    /** @return average milliseconds per measured tick above the empty sandbox baseline. */
    public double lagMs()
    {
        long ticks = 0L;
        long nanos = 0L;

        for (final TrialResult result : this.results)
        {
            ticks += result.ticks();
            nanos += result.nanos();
        }

        // With no recorded trial the result is 0.
        if (ticks == 0L)
        {
            return 0.0;
        }

        // The per-tick baseline is subtracted from the measured per-tick average and clamped at 0:
        // 2,000,000 ns per tick against a 500,000 ns baseline gives 1.5 ms.
        final double baseline = (double) this.baselineNanos / BASELINE_TICKS;
        return Math.max(0.0, ((double) nanos / ticks - baseline) / 1_000_000.0);
    }

    // --------------------------------------------------------------- access

    public UUID ownerId()
    {
        return this.ownerId;
    }

    public String ownerName()
    {
        return this.ownerName;
    }

    public FarmSnapshot snapshot()
    {
        return this.snapshot;
    }

    public BenchSettings settings()
    {
        return this.settings;
    }

    public List<TrialResult> results()
    {
        // Returns the run's own list, so callers see trials appended later.
        return this.results;
    }

    public Object2IntMap<Block> activity()
    {
        // The live map, which is never reset during the run.
        return this.activity;
    }

    public long naturalMonsterSpawns()
    {
        return this.naturalMonsterSpawns;
    }

    public List<Lang.Msg> warnings()
    {
        // The run's own list, to which later trials and the light check may still add.
        return this.warnings;
    }

    public List<BlockPos> outputs()
    {
        return this.outputs;
    }

    public Vec3 afk()
    {
        return this.afk;
    }

    public boolean afkDefaulted()
    {
        return this.afkDefaulted;
    }

    public ServerLevel sandbox()
    {
        return this.sandbox;
    }

    public Phase phase()
    {
        return this.phase;
    }

    public boolean cancelled()
    {
        return this.cancelled;
    }

    public Lang.@Nullable Msg failure()
    {
        // Null unless the run failed; a cancelled run has cancelled() true and no failure.
        return this.failure;
    }

    public long ticksDone()
    {
        return this.ticksDone;
    }

    public int trial()
    {
        // Equals the number of trials recorded so far.
        return this.trial;
    }
}
