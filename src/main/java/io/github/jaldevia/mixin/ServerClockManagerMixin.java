/*
 * Removes the sandbox clock from the clock states the manager packs, leaving every other clock's
 * state unchanged.
 */
package io.github.jaldevia.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.jaldevia.sandbox.SandboxClock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.ClockState;
import net.minecraft.world.clock.PackedClockStates;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Strips the sandbox clock from the clock states packed by {@link ServerClockManager}. */
@Mixin(ServerClockManager.class)
public abstract class ServerClockManagerMixin {

    @ModifyReturnValue(method = "packState", at = @At("RETURN"))
    private PackedClockStates jaldevia$withoutSandboxClock(PackedClockStates packed) {
        // The packed map is copied first, so the removal never changes the map held by the
        // returned record.
        Map<Holder<WorldClock>, ClockState> clocks = new HashMap<>(packed.clocks());
        // removeIf reports whether anything was removed; a new record is built only then, and
        // otherwise the original is returned.
        if (clocks.keySet().removeIf(clock -> clock.is(SandboxClock.KEY))) {
            return new PackedClockStates(clocks);
        }
        return packed;
    }
}
