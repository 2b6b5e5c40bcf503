package io.github.jaldevia.bench;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * Implemented on the level's tick containers by a mixin, so a snapshot can copy the pending block
 * and fluid ticks of an area.
 */
public interface TickCollector<T> {

    /** A new, mutable list of the scheduled ticks whose position lies inside {@code area}. */
    List<ScheduledTick<T>> jaldevia$collect(BoundingBox area);
}
