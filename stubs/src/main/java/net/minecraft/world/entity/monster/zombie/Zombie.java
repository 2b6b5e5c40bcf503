// Stand-in for Minecraft's Zombie: a monster worth 5 experience.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class Zombie extends Mob {
    public Zombie(EntityType<Zombie> type, ServerLevel level) {
        super(type, level);
    }

    @Override
    protected int getExperienceReward() {
        // Fixed here; Minecraft gives baby zombies more.
        return 5;
    }
}
