package io.github.jaldevia.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.jaldevia.sandbox.Observer;
import io.github.jaldevia.sandbox.Sandbox;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** In a level with an observer, the mob cap counts the observer's spawn chunks instead of the players'. */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {

    @Shadow
    @Final
    private ServerLevel level;

    @ModifyExpressionValue(method = "tickChunks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/DistanceManager;getNaturalSpawnChunkCount()I"))
    private int jaldevia$observerSpawnChunks(int playerChunks) {
        Observer observer = Sandbox.observer(level);
        // Without an observer the players' count stands.
        return observer == null ? playerChunks : observer.naturalSpawnChunkCount();
    }
}
