/*
 * Exposes a server clock instance's tick count, partial tick and paused flag for reading and
 * writing.
 */
package io.github.jaldevia.mixin;

import net.minecraft.world.clock.ServerClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the mutable time state of a {@link ServerClockManager.ServerClockInstance}. */
@Mixin(ServerClockManager.ServerClockInstance.class)
public interface ServerClockInstanceAccessor {

    /**
     * The getter and setter share one field, so a value read here can be written back.
     */
    @Accessor("totalTicks")
    long jaldevia$getTotalTicks();

    @Accessor("totalTicks")
    void jaldevia$setTotalTicks(long totalTicks);

    @Accessor("partialTick")
    void jaldevia$setPartialTick(float partialTick);

    @Accessor("paused")
    void jaldevia$setPaused(boolean paused);
}
