// Stand-in for Minecraft's thrown ender pearl.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Has no flight or teleport here.
 */
public class ThrownEnderpearl extends Entity {
    public ThrownEnderpearl(EntityType<ThrownEnderpearl> type, ServerLevel level) {
        super(type, level);
    }
}
