// Stand-in for Minecraft's RegistryAccess: the server's registries by key.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public <T> void add(Registry<T> registry) {
        registries.put(registry.key(), registry);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<T> registry = (Registry<T>) registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return registry;
    }

    /** The holder of {@code key} in its registry; throws when it is not registered. */
    @SuppressWarnings("unchecked")
    public <T> Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        Registry<T> registry = (Registry<T>) registries.get(ResourceKey.createRegistryKey(key.registry()));
        if (registry == null) throw new IllegalStateException("Missing registry for " + key);
        return registry.get(key).orElseThrow(() -> new IllegalStateException("Missing key in registry: " + key));
    }
}
