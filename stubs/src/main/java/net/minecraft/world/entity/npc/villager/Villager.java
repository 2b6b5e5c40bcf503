// Stand-in for Minecraft's Villager: a mob with a brain (memories of home and job site) and no AI.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Villager extends Mob {
    private final Brain<Villager> brain = new Brain<>();
    private boolean sleeping;

    public Villager(EntityType<Villager> type, ServerLevel level) {
        super(type, level);
    }

    public Brain<Villager> getBrain() {
        return brain;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    /** A villager wants a golem when it slept within the last day and has not seen one recently. */
    public boolean wantsToSpawnGolem(long gameTime) {
        return brain.getMemoryInternal(MemoryModuleType.LAST_SLEPT).filter(slept -> gameTime - slept < 24000L).isPresent()
                && !brain.hasMemoryValue(MemoryModuleType.GOLEM_DETECTED_RECENTLY);
    }

    /** Villagers are persistent and never despawn. */
    @Override
    public void checkDespawn() {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Brain", brain.save());
        tag.putBoolean("Sleeping", sleeping);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        tag.getCompound("Brain").ifPresent(brain::load);
        sleeping = tag.getBooleanOr("Sleeping", false);
    }
}
