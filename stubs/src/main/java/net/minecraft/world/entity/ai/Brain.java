// Stand-in for Minecraft's Brain: memories and active activities; positions, times and flags are saved.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

/**
 * Memories here never expire and any memory type is accepted; Minecraft's Brain keeps expiry times
 * and only the memory types it was built with.
 */
public final class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private final Set<Activity> activeActivities = new HashSet<>();

    public boolean isActive(Activity activity) {
        return activeActivities.contains(activity);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemoryInternal(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }

    /**
     * A null value is stored as present here, so hasMemoryValue turns true; Minecraft's Brain
     * erases the memory on null.
     */
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        memories.put(type, value);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        memories.forEach((type, value) -> {
            if (!MemoryModuleType.SAVED.containsKey(type.name())) return;
            if (value instanceof GlobalPos pos) {
                CompoundTag posTag = new CompoundTag();
                posTag.putString("dimension", pos.dimension().identifier().toString());
                posTag.putLong("pos", pos.pos().asLong());
                tag.put(type.name(), posTag);
            } else if (value instanceof Long time) {
                tag.putLong(type.name(), time);
            } else if (value instanceof Boolean flag) {
                tag.putBoolean(type.name(), flag);
            }
        });
        return tag;
    }

    @SuppressWarnings("unchecked")
    public void load(CompoundTag tag) {
        MemoryModuleType.SAVED.forEach((name, type) -> {
            if (!tag.contains(name)) return;
            if (type.kind() == GlobalPos.class) {
                CompoundTag pos = tag.getCompound(name).orElseThrow();
                memories.put(type, new GlobalPos(ResourceKey.create(Registries.DIMENSION, Identifier.parse(pos.getStringOr("dimension", ""))),
                        BlockPos.of(pos.getLongOr("pos", 0))));
            } else if (type.kind() == Long.class) {
                memories.put(type, tag.getLongOr(name, 0));
            } else {
                memories.put(type, tag.getBooleanOr(name, false));
            }
        });
    }
}
