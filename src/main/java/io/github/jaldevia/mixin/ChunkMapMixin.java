package io.github.jaldevia.mixin;

import io.github.jaldevia.sandbox.Observer;
import io.github.jaldevia.sandbox.Sandbox;
import io.github.jaldevia.sandbox.SandboxTicker;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chunk-map overrides:
 * <ul>
 *   <li>Spawning iterates the sandbox observer's own <b>spawn candidates</b>.
 *   <li>Spawn eligibility and the spawn-eligible-player list come from the observer.
 *   <li>Spectators in a sandbox level are skipped by the chunk map.
 *   <li>{@code anyPlayerCloseEnoughTo} uses the observer's position.
 * </ul>
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {

    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    protected abstract @Nullable ChunkHolder getVisibleChunkIfPresent(long chunkPos);

    /** Collect spawn-eligible chunks from the observer's spawn candidates instead of the player set. */
    @Inject(method = "collectSpawningChunks", at = @At("HEAD"), cancellable = true)
    private void jaldevia$collectSpawningChunks(List<LevelChunk> output, CallbackInfo ci) {
        Observer observer = Sandbox.observer(level);
        // Without an observer the vanilla player-based collection runs unchanged.
        if (observer == null) return;

        observer.forEachSpawnCandidateChunk(chunkPosLong -> {
            ChunkHolder holder = this.getVisibleChunkIfPresent(chunkPosLong);
            // Candidate chunks that are not loaded are skipped.
            if (holder == null) return;

            LevelChunk chunk = holder.getTickingChunk();
            // Only ticking chunks count, and chunks the sandbox reports as empty are left out.
            if (chunk == null || Sandbox.isEmpty(chunk)) return;

            if (observer.isCloseForSpawning(chunk.getPos())) {
                output.add(chunk);
            }
        });
        // Cancelling keeps vanilla from also adding chunks around players, so the output holds
        // only the observer's chunks.
        ci.cancel();
    }

    /** Mob-spawn eligibility around the observer instead of nearby players. */
    @Inject(method = "anyPlayerCloseEnoughForSpawning", at = @At("HEAD"), cancellable = true)
    private void jaldevia$anyPlayerCloseEnoughForSpawning(ChunkPos pos, CallbackInfoReturnable<Boolean> cir) {
        Observer observer = Sandbox.observer(level);
        // The return value is set only when an observer exists; otherwise vanilla decides.
        if (observer != null) cir.setReturnValue(observer.anyCloseForSpawning(pos));
    }

    /** The spawn-eligible-player list as reported by the observer. */
    @Inject(method = "getPlayersCloseForSpawning", at = @At("HEAD"), cancellable = true)
    private void jaldevia$getPlayersCloseForSpawning(ChunkPos pos, CallbackInfoReturnable<List<ServerPlayer>> cir) {
        Observer observer = Sandbox.observer(level);
        if (observer != null) cir.setReturnValue(observer.playersCloseForSpawning(pos));
    }

    /** Spectators in a sandbox level are skipped by the chunk map. */
    @Inject(method = "skipPlayer", at = @At("HEAD"), cancellable = true)
    private void jaldevia$spectatorsLoadNothing(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        if (player.isSpectator() && Sandbox.isSandbox(level)) {
            // Returning true makes the chunk map ignore the player, so sandbox spectators load no
            // chunks; players in other game modes are handled normally.
            cir.setReturnValue(true);
        }
    }

    /** Distance check against the observer's position instead of the players'. */
    @Inject(method = "anyPlayerCloseEnoughTo", at = @At("HEAD"), cancellable = true)
    private void jaldevia$anyPlayerCloseEnoughTo(BlockPos pos, int maxDistance, CallbackInfoReturnable<Boolean> cir) {
        Observer observer = Sandbox.observer(level);
        if (observer != null) {
            // The comparison is strict, so a distance of exactly maxDistance counts as too far.
            cir.setReturnValue(observer.position().distanceTo(new Vec3(pos)) < maxDistance);
        }
    }

    /** Within one server tick, a sandbox's controlled ticks track entities only on the first of them. */
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void jaldevia$trackOncePerServerTick(CallbackInfo ci) {
        if (Sandbox.isSandbox(level) && SandboxTicker.inControlledTick()
                && !SandboxTicker.firstControlledTickThisServerTick(level)) {
            ci.cancel();
        }
    }
}
