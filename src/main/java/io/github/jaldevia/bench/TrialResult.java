package io.github.jaldevia.bench;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * The counts of one measured trial and how long it ran, in game ticks and in sandbox tick time.
 */
public record TrialResult(Object2LongMap<Item> items,
                          Object2LongMap<EntityType<?>> spawned,
                          Object2LongMap<EntityType<?>> died,
                          long experience,
                          int ticks,
                          long nanos)
{
    /** Scales a count over this trial's ticks to one hour; a trial without ticks gives 0. */
    public double perHour(final long count)
    {
        return this.ticks == 0 ? 0.0 : (double) count * BenchSettings.TICKS_PER_HOUR / this.ticks;
    }
}
