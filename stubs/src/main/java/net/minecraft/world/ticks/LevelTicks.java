// Stand-in for Minecraft's LevelTicks: a level's pending block or fluid ticks, run when due.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class LevelTicks<T> {
    private final List<ScheduledTick<T>> allTicks = new ArrayList<>();

    public void schedule(ScheduledTick<T> tick) {
        allTicks.add(tick);
    }

    public void clearArea(BoundingBox area) {
        allTicks.removeIf(tick -> area.isInside(tick.pos()));
    }

    /** Runs the ticks that are due; stand-in blocks and fluids have no tick behaviour, so they end there. */
    public void tick(long gameTime) {
        allTicks.removeIf(tick -> tick.triggerTick() <= gameTime);
    }
}
