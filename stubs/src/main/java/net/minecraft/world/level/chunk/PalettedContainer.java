// Stand-in for Minecraft's PalettedContainer: a cube of values, stored as one value until two differ.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

public final class PalettedContainer<T> {
    private final int bits;
    private T single;
    private Object[] values;

    /** A cube of side {@code 1 << bits} holding {@code fill} everywhere. */
    public PalettedContainer(int bits, T fill) {
        this.bits = bits;
        this.single = fill;
    }

    private int index(int x, int y, int z) {
        int mask = (1 << bits) - 1;
        return (((y & mask) << bits | (z & mask)) << bits) | (x & mask);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return values == null ? single : (T) values[index(x, y, z)];
    }

    public void set(int x, int y, int z, T value) {
        if (values == null) {
            if (value == single) return;
            values = new Object[1 << (3 * bits)];
            Arrays.fill(values, single);
        }
        values[index(x, y, z)] = value;
    }

    /** Calls {@code action} with each value's count. */
    @SuppressWarnings("unchecked")
    void count(java.util.function.ObjIntConsumer<T> action) {
        if (values == null) {
            action.accept(single, 1 << (3 * bits));
            return;
        }
        for (Object value : values) action.accept((T) value, 1);
    }

    public PalettedContainer<T> copy() {
        PalettedContainer<T> copy = new PalettedContainer<>(bits, single);
        if (values != null) copy.values = values.clone();
        return copy;
    }
}
