// Stand-in for Minecraft's DataComponentMap: an immutable set of components by kind.
package net.minecraft.core.component;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A final class here; in Minecraft DataComponentMap is an interface.
 */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());
    private final Map<DataComponentType<?>, Object> values;

    public DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
