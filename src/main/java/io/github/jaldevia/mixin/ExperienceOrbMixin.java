/*
 * Each call to ExperienceOrb.award in a server level passes its level and amount to
 * BenchManager.onExperience before the orb code runs.
 */
package io.github.jaldevia.mixin;

import io.github.jaldevia.bench.BenchManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports awarded experience to the bench manager, for the report's XP per hour. */
@Mixin(ExperienceOrb.class)
public abstract class ExperienceOrbMixin {

    /**
     * At HEAD, the count sees the amount as passed in and does not cancel or change the award.
     */
    @Inject(method = "award", at = @At("HEAD"))
    private static void jaldevia$countExperience(ServerLevel level, Vec3 pos, int amount, CallbackInfo ci) {
        BenchManager.onExperience(level, amount);
    }
}
