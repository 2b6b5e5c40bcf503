/*
 * Measures item production and mob activity inside a box of one real level and reports them as
 * per-hour rates. init registers the entity listeners once, start snapshots the game time and the
 * item totals in the box's containers, and stop compares a fresh snapshot against that baseline.
 * All state is static and shared between the listeners and these calls, so only one measurement
 * runs at a time. Calling stop without a matching start returns "Not counting".
 */
package io.github.jaldevia.debug;

import io.github.jaldevia.bench.BenchSettings;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.Locale;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;

/**
 * Tallies activity in a region of a real world: block-entity container contents (items) and mob
 * entities (loads and deaths) over the measurement window, scaled to events per hour.
 */
public final class RealCounter {

    /**
     * The target of the measurement; both listeners return early while box is null, so events are
     * counted only between start and stop.
     */
    private static @Nullable ServerLevel level;
    private static @Nullable BoundingBox box;
    private static long startTime;
    /**
     * Baseline item totals, replaced by each start call and compared against the totals at stop.
     */
    private static Object2LongOpenHashMap<Item> startItems = new Object2LongOpenHashMap<>();

    /**
     * Per-type counts that start clears and stop leaves in place; after stop the null box keeps
     * listeners from adding to them.
     */
    private static final Object2LongOpenHashMap<EntityType<?>> SPAWNED = new Object2LongOpenHashMap<>();
    private static final Object2LongOpenHashMap<EntityType<?>> DIED = new Object2LongOpenHashMap<>();

    private RealCounter() {}

    /** Registers the entity spawn/death listeners. */
    public static void init() {
        // Counts load events, so a mob can be counted each time it is loaded, not only when it
        // first appears.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Only count mobs in the world being measured
            if (world != level || box == null || !(entity instanceof Mob)) return;

            // The box is widened by 8 blocks on every side, so a mob 5 blocks outside the measured
            // area still counts.
            if (box.inflatedBy(8).isInside(entity.blockPosition())) {
                SPAWNED.addTo(entity.getType(), 1);
            }
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Unlike the load listener there is no Mob check, so the death of any living entity
            // near the box is counted.
            if (entity.level() != level || box == null) return;

            if (box.inflatedBy(8).isInside(entity.blockPosition())) {
                DIED.addTo(entity.getType(), 1);
            }
        });
    }

    /** Starts counting in {@code world} within {@code area}. */
    static void start(ServerLevel world, BoundingBox area) {
        level = world;
        box = area;
        // level and box must be set before totals() runs, because totals() returns an empty map
        // while either is null.
        startTime = world.getGameTime();
        startItems = totals();
        SPAWNED.clear();
        DIED.clear();
    }

    /** Stops counting and returns the report (per-hour rates). */
    static String stop() {
        if (level == null || box == null) return "Not counting";

        // Elapsed time is measured with the level's game time.
        long ticks = level.getGameTime() - startTime;
        StringBuilder out = new StringBuilder("Real world over ").append(ticks).append(" ticks (per hour):");

        Object2LongOpenHashMap<Item> endItems = totals();

        for (Object2LongMap.Entry<Item> e : endItems.object2LongEntrySet()) {
            // A missing key reads as 0, so an item absent at start counts in full; items whose
            // total shrank or vanished are not reported.
            long produced = e.getLongValue() - startItems.getLong(e.getKey());

            if (produced > 0) {
                out.append("\n  item ")
                        .append(BuiltInRegistries.ITEM.getKey(e.getKey())).append(": ")
                        .append(perHour(produced, ticks));
            }
        }

        for (var e : SPAWNED.object2LongEntrySet()) {
            out.append("\n  spawned ").append(EntityType.getKey(e.getKey()))
                    .append(": ").append(perHour(e.getLongValue(), ticks));
        }

        for (var e : DIED.object2LongEntrySet()) {
            out.append("\n  died ").append(EntityType.getKey(e.getKey()))
                    .append(": ").append(perHour(e.getLongValue(), ticks));
        }

        // Clearing the target stops both listeners from counting; a new measurement needs another
        // start.
        level = null;
        box = null;
        return out.toString();
    }

    /** Formats {@code count} over {@code ticks} as an events-per-hour rate. */
    private static String perHour(long count, long ticks) {
        // A zero-length window, such as stopping in the same tick as starting, has no rate.
        if (ticks <= 0) return "?";

        // The double cast keeps the product out of long arithmetic; 150 items over 6,000 ticks
        // gives 150 * 72,000 / 6,000 = 1800.0.
        double perHour = (double) count * BenchSettings.TICKS_PER_HOUR / ticks;
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale.
        return String.format(Locale.ROOT, "%.1f (%d total)", perHour, count);
    }

    /** Sums the currently-stored items over every block-entity container in the box. */
    private static Object2LongOpenHashMap<Item> totals() {
        Object2LongOpenHashMap<Item> totals = new Object2LongOpenHashMap<>();
        if (level == null || box == null) return totals;

        // The corners are inclusive and every block position is visited, so cost grows with the
        // box volume.
        for (BlockPos pos : BlockPos.betweenClosed(
                box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!(blockEntity instanceof Container container)) continue;

            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (!stack.isEmpty()) {
                    // Stacks of the same item are summed across all slots and all containers.
                    totals.addTo(stack.getItem(), stack.getCount());
                }
            }
        }
        return totals;
    }
}
