/*
 * Keeps sandbox levels and real levels apart in entity and player lookups, stops sandbox levels
 * from broadcasting global events, and lets the observer's dummy player take part in
 * nearest-player searches. It also reports every block state change in any level to the bench
 * manager. Each injection checks whether the level it runs on is a sandbox.
 */
package io.github.jaldevia.mixin;

import io.github.jaldevia.bench.BenchManager;
import io.github.jaldevia.sandbox.Observer;
import io.github.jaldevia.sandbox.ObserverPlayers;
import io.github.jaldevia.sandbox.Sandbox;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Sandbox isolation for {@link ServerLevel} lookups and the block-change counter. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelIsolationMixin {

    /**
     * Entity lookup by UUID across levels: sandbox entities are resolvable only inside the
     * sandbox itself, and real entities never resolve inside the sandbox.
     */
    @Inject(method = "getEntityInAnyDimension", at = @At("HEAD"), cancellable = true)
    private void jaldevia$isolateEntityLookup(UUID uuid, CallbackInfoReturnable<@Nullable Entity> cir) {
        // The level's own entity is tried first; when it exists it is returned whatever kind of
        // level this is.
        ServerLevel self = (ServerLevel) (Object) this;
        Entity own = self.getEntity(uuid);
        // Only a real level that lacks the entity goes on to search others; a sandbox returns its
        // own result, which may be null.
        if (own == null && !Sandbox.isSandbox(self)) {
            for (ServerLevel level : self.getServer().getAllLevels()) {
                // Sandbox levels are skipped, so a real level never resolves a sandbox entity.
                if (level == self || Sandbox.isSandbox(level)) continue;
                Entity entity = level.getEntity(uuid);
                if (entity != null) {
                    cir.setReturnValue(entity);
                    return;
                }
            }
            // The vanilla cross-level lookup is never reached; a miss in every real level yields
            // null.
            cir.setReturnValue(null);
            return;
        }
        cir.setReturnValue(own);
    }

    /** Inside a sandbox, only players in that same level resolve. */
    @Inject(method = "getPlayerInAnyDimension", at = @At("HEAD"), cancellable = true)
    private void jaldevia$isolatePlayerLookup(UUID uuid, CallbackInfoReturnable<@Nullable Player> cir) {
        ServerLevel self = (ServerLevel) (Object) this;
        // Outside a sandbox nothing is set and the vanilla lookup runs unchanged.
        if (Sandbox.isSandbox(self)) {
            ServerPlayer player = self.getServer().getPlayerList().getPlayer(uuid);
            // A player found on the server but standing in another level resolves to null.
            cir.setReturnValue(player != null && player.level() == self ? player : null);
        }
    }

    /** Reports every block state change to the bench manager. */
    @Inject(method = "updatePOIOnBlockStateChange", at = @At("HEAD"))
    private void jaldevia$countActivity(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        // Runs at the head without cancelling, so the change still proceeds and is reported for
        // real and sandbox levels alike.
        BenchManager.onBlockChanged((ServerLevel) (Object) this, pos, oldState, newState);
    }

    /** Sandbox levels broadcast no global level events. */
    @Inject(method = "globalLevelEvent", at = @At("HEAD"), cancellable = true)
    private void jaldevia$noGlobalEventsFromSandbox(int type, BlockPos pos, int data, CallbackInfo ci) {
        // Cancelling drops the event entirely, so no player anywhere receives it.
        if (Sandbox.isSandbox((ServerLevel) (Object) this)) {
            ci.cancel();
        }
    }

    /** Nearest-player lookups also consider the observer's dummy player, as ObserverPlayers says. */
    @Inject(method = "getNearestPlayer(DDDDLjava/util/function/Predicate;)Lnet/minecraft/world/entity/player/Player;",
            at = @At("RETURN"), cancellable = true)
    private void jaldevia$observerIsNearestPlayer(double x, double y, double z, double maxDistance,
                                                  @Nullable Predicate<Entity> predicate,
                                                  CallbackInfoReturnable<@Nullable Player> cir) {
        // Injected at RETURN, so the vanilla nearest player is already known and can be weighed
        // against the observer.
        Observer observer = Sandbox.observer((ServerLevel) (Object) this);
        if (observer != null) {
            // Levels without an observer keep the vanilla result.
            cir.setReturnValue(ObserverPlayers.closer(cir.getReturnValue(), observer, x, y, z, maxDistance));
        }
    }
}
