// Stand-in for Minecraft's DataLayer: 4-bit light values of one section, stored as one value until set.
package net.minecraft.world.level.chunk;

public final class DataLayer {
    private final int fill;
    private byte[] data;

    public DataLayer() {
        this(0);
    }

    public DataLayer(int fill) {
        this.fill = fill;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    public int get(int x, int y, int z) {
        if (data == null) return fill;
        int i = index(x, y, z);
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        if (data == null) {
            if (value == fill) return;
            data = new byte[2048];
            java.util.Arrays.fill(data, (byte) (fill | fill << 4));
        }
        int i = index(x, y, z);
        int shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public DataLayer copy() {
        DataLayer copy = new DataLayer(fill);
        if (data != null) copy.data = data.clone();
        return copy;
    }
}
