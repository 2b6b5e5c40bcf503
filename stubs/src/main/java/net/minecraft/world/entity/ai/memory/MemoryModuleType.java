// Stand-in for Minecraft's MemoryModuleType: a named memory slot of a brain, saved when it has a kind.
package net.minecraft.world.entity.ai.memory;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.LivingEntity;

/**
 * Minecraft saves memory types that have a codec; here only types put in SAVED by register are
 * saved.
 */
public record MemoryModuleType<T>(String name, Class<?> kind) {
    public static final Map<String, MemoryModuleType<?>> SAVED = new LinkedHashMap<>();
    public static final MemoryModuleType<GlobalPos> HOME = register("home", GlobalPos.class);
    public static final MemoryModuleType<GlobalPos> JOB_SITE = register("job_site", GlobalPos.class);
    public static final MemoryModuleType<Long> LAST_SLEPT = register("last_slept", Long.class);
    public static final MemoryModuleType<Boolean> GOLEM_DETECTED_RECENTLY = register("golem_detected_recently", Boolean.class);
    public static final MemoryModuleType<LivingEntity> NEAREST_HOSTILE = new MemoryModuleType<>("nearest_hostile", LivingEntity.class);

    private static <T> MemoryModuleType<T> register(String name, Class<T> kind) {
        MemoryModuleType<T> type = new MemoryModuleType<>(name, kind);
        SAVED.put(name, type);
        return type;
    }
}
