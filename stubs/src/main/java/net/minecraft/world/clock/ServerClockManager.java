// Stand-in for Minecraft's ServerClockManager: one running instance per registered clock.
package net.minecraft.world.clock;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

public final class ServerClockManager {
    private final Map<Holder<WorldClock>, ServerClockInstance> instances = new LinkedHashMap<>();

    public ServerClockManager(Registry<WorldClock> clocks) {
        clocks.holders().forEach(holder -> instances.put(holder, new ServerClockInstance()));
    }

    public ServerClockInstance getInstance(Holder<WorldClock> clock) {
        return instances.get(clock);
    }

    /** Advances every clock that is not paused by one tick. */
    public void tick() {
        instances.values().forEach(instance -> {
            if (!instance.paused) instance.totalTicks++;
        });
    }

    public PackedClockStates packState() {
        Map<Holder<WorldClock>, ClockState> states = new LinkedHashMap<>();
        instances.forEach((clock, i) -> states.put(clock, new ClockState(i.totalTicks, i.partialTick, i.paused)));
        return new PackedClockStates(states);
    }

    public static class ServerClockInstance {
        private long totalTicks;
        private float partialTick;
        private boolean paused;

        public long totalTicks() {
            return totalTicks;
        }
    }
}
