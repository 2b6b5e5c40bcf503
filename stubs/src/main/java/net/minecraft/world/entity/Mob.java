// Stand-in for Minecraft's Mob: a living entity that despawns when no player is within 128 blocks.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<?> type, ServerLevel level) {
        super(type, level);
    }

    @Override
    public void tick() {
        checkDespawn();
    }

    public void checkDespawn() {
        Player nearest = level().getNearestPlayer(this, -1.0);
        if (nearest != null && nearest.distanceToSqr(getX(), getY(), getZ()) > 128 * 128) discard();
    }
}
