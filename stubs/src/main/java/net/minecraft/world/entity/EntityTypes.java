// Stand-in for Minecraft's entity type list.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;

/**
 * Minecraft keeps these constants as static fields of EntityType itself; this stub holds only
 * seven of them, in a separate class.
 */
public final class EntityTypes {
    public static final EntityType<Marker> MARKER = register("marker", Marker::new, MobCategory.MISC);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, MobCategory.MISC);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = register("ender_pearl", ThrownEnderpearl::new, MobCategory.MISC);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, MobCategory.MONSTER);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, MobCategory.MISC);
    public static final EntityType<Entity> PLAYER = register("player", null, MobCategory.MISC);

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> register(String name, BiFunction<EntityType<T>, ServerLevel, T> factory, MobCategory category) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>(factory, category));
    }
}
