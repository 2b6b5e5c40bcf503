// Stand-in for Minecraft's LivingEntity: an entity that can die and award experience.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<?> type, ServerLevel level) {
        super(type, level);
    }

    protected int getExperienceReward() {
        return 0;
    }

    /** Drops the experience reward, removes the entity and fires the after-death event. */
    public void die(DamageSource source) {
        int reward = getExperienceReward();
        if (reward > 0) ExperienceOrb.award(level(), position(), reward);
        discard();
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }
}
