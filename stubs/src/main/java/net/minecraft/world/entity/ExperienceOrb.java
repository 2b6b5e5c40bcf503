// Stand-in for Minecraft's ExperienceOrb: experience awarded in a level, as an orb entity.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<ExperienceOrb> type, ServerLevel level) {
        super(type, level);
    }

    /**
     * Spawns one orb holding the whole amount; Minecraft splits the amount into several orbs of
     * fixed sizes.
     */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        ExperienceOrb orb = EntityTypes.EXPERIENCE_ORB.create(level, EntitySpawnReason.NATURAL);
        orb.value = amount;
        orb.snapTo(pos);
        level.addFreshEntity(orb);
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Value", value);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        value = tag.getIntOr("Value", 0);
    }
}
