package io.github.jaldevia.mixin;

import io.github.jaldevia.bench.TickCollector;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Lets {@link io.github.jaldevia.bench.FarmSnapshot} collect the pending ticks of an area. */
@Mixin(LevelTicks.class)
public abstract class LevelTicksMixin<T> implements TickCollector<T> {

    @Shadow
    @Final
    private List<ScheduledTick<T>> allTicks;

    @Override
    public List<ScheduledTick<T>> jaldevia$collect(BoundingBox area) {
        // A copy, so the snapshot owns its list and may trim it without touching the level's ticks.
        List<ScheduledTick<T>> collected = new ArrayList<>();
        for (ScheduledTick<T> tick : allTicks) {
            if (area.isInside(tick.pos())) collected.add(tick);
        }
        return collected;
    }
}
