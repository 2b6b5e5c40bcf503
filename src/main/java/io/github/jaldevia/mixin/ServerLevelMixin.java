package io.github.jaldevia.mixin;

import io.github.jaldevia.sandbox.Sandbox;
import io.github.jaldevia.sandbox.SandboxLevelData;
import io.github.jaldevia.sandbox.SandboxTicker;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives each sandbox level its own {@link SandboxLevelData}, and gates the sandbox level's
 * ticking:
 * <ul>
 *   <li>while the sandbox is busy, only controlled ticks run.
 *   <li>weather stays off — rain and thunder levels are zeroed and the weather cycle is skipped.
 *   <li>empty chunks are not ticked.
 * </ul>
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {

    @Shadow
    @Final
    @Mutable
    private ServerLevelData serverLevelData;

    /** Swaps a sandbox level's level data for its own private copy. */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void jaldevia$ownLevelData(MinecraftServer server, Executor executor,
                                        LevelStorageSource.LevelStorageAccess storageAccess,
                                        ServerLevelData levelData, ResourceKey<Level> dimension,
                                        LevelStem levelStem, boolean debug, long seed,
                                        List<CustomSpawner> customSpawners, boolean tickTime,
                                        CallbackInfo ci) {
        // Real levels keep the level data they were given; each sandbox level gets its own
        // SandboxLevelData built from it.
        if (Sandbox.isSandbox(dimension)) {
            SandboxLevelData data = new SandboxLevelData(levelData);
            this.serverLevelData = data;
            // Level keeps its own reference to the level data; point it at the private copy too.
            ((LevelAccessor) (Object) this).jaldevia$setLevelData(data);
        }
    }

    /**
     * While a sandbox is busy, its ticks run only inside SandboxTicker's controlled ticks;
     * otherwise it ticks normally with the server.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void jaldevia$onlyControlledTicks(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        ServerLevel self = (ServerLevel) (Object) this;
        if (Sandbox.isSandbox(self) && Sandbox.isBusy(self) && !SandboxTicker.inControlledTick()) {
            ci.cancel();
        }
    }

    /** Skip ticking empty sandbox chunks. */
    @Inject(method = "tickChunk", at = @At("HEAD"), cancellable = true)
    private void jaldevia$skipEmptyChunks(LevelChunk chunk, int randomTickSpeed, CallbackInfo ci) {
        // Real levels tick all their chunks; only sandbox chunks reported empty are skipped.
        if (Sandbox.isSandbox((ServerLevel) (Object) this) && Sandbox.isEmpty(chunk)) {
            ci.cancel();
        }
    }

    /** No weather in the sandbox: clear rain and thunder and skip the weather cycle. */
    @Inject(method = "advanceWeatherCycle", at = @At("HEAD"), cancellable = true)
    private void jaldevia$noSandboxWeather(CallbackInfo ci) {
        ServerLevel self = (ServerLevel) (Object) this;
        if (Sandbox.isSandbox(self)) {
            // Both levels are zeroed on every call, so rain carried over in the copied level data
            // is cleared on the first weather cycle, and cancelling keeps it from starting again.
            self.setRainLevel(0.0F);
            self.setThunderLevel(0.0F);
            ci.cancel();
        }
    }
}
