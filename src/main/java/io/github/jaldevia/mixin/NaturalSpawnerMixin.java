package io.github.jaldevia.mixin;

import io.github.jaldevia.bench.BenchManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports natural monster spawns to the bench manager, for the report's mob-cap warning. */
@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnerMixin {

    @Inject(method = "spawnCategoryForPosition", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)V",
            shift = At.Shift.AFTER))
    private static void jaldevia$countMonster(MobCategory category, ServerLevel level, BlockPos pos, CallbackInfo ci) {
        // Only monsters count; the mob is already in the level when this runs.
        if (category == MobCategory.MONSTER) {
            BenchManager.onNaturalMonsterSpawn(level);
        }
    }
}
