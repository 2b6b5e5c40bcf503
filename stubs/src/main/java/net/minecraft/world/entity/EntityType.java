// Stand-in for Minecraft's EntityType: a registered entity kind that creates and loads its entities.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;

import org.jspecify.annotations.Nullable;

public final class EntityType<T extends Entity> {
    private final @Nullable BiFunction<EntityType<T>, ServerLevel, T> factory;
    private final MobCategory category;

    public EntityType(@Nullable BiFunction<EntityType<T>, ServerLevel, T> factory, MobCategory category) {
        this.factory = factory;
        this.category = category;
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public MobCategory category() {
        return category;
    }

    public @Nullable T create(Level level, EntitySpawnReason reason) {
        // Casts to ServerLevel, so any other level throws ClassCastException; Minecraft's entity
        // factories take any Level.
        return factory == null ? null : factory.apply(this, (ServerLevel) level);
    }

    public Component getDescription() {
        // A literal built from the id here, e.g. ender_pearl gives Ender Pearl; Minecraft gives a
        // translated name.
        return Component.literal(Item.displayName(getKey(this).getPath()));
    }

    /** Loads an entity and its passengers from saved data; an unknown id is reported and gives null. */
    public static @Nullable Entity loadEntityRecursive(TagValueInput input, Level level, EntitySpawnReason reason,
                                                       Function<Entity, Entity> onLoaded) {
        CompoundTag tag = input.tag();
        String id = tag.getStringOr("id", "");
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
        Entity entity = type == null ? null : type.create(level, reason);
        if (entity == null) {
            input.reporter().report(() -> "Unknown entity id " + id);
            return null;
        }
        entity.load(tag);
        entity = onLoaded.apply(entity);
        for (Object passengerTag : tag.getListOrEmpty("Passengers")) {
            Entity passenger = loadEntityRecursive(new TagValueInput(input.reporter(), (CompoundTag) passengerTag), level, reason, onLoaded);
            if (passenger != null && entity != null) passenger.startRiding(entity);
        }
        return entity;
    }

    @Override
    public String toString() {
        return "EntityType{" + getKey(this) + "}";
    }
}
