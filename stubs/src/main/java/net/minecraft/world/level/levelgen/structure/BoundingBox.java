// Stand-in for Minecraft's inclusive integer block box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Vec3i;

public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** Swapped corners are put in order. */
    public BoundingBox {
        // Minecraft also reorders inverted corners but logs an error first, while this stub
        // reorders them silently.
        int ax = minX, ay = minY, az = minZ;
        minX = Math.min(ax, maxX);
        minY = Math.min(ay, maxY);
        minZ = Math.min(az, maxZ);
        maxX = Math.max(ax, maxX);
        maxY = Math.max(ay, maxY);
        maxZ = Math.max(az, maxZ);
    }

    public static BoundingBox fromCorners(Vec3i a, Vec3i b) {
        return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    public int getXSpan() { return maxX - minX + 1; }

    public int getYSpan() { return maxY - minY + 1; }

    public int getZSpan() { return maxZ - minZ + 1; }

    public boolean isInside(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public boolean isInside(Vec3i pos) { return isInside(pos.getX(), pos.getY(), pos.getZ()); }

    public BoundingBox inflatedBy(int d) { return new BoundingBox(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d); }

    public boolean intersects(BoundingBox o) {
        return maxX >= o.minX && minX <= o.maxX && maxY >= o.minY && minY <= o.maxY && maxZ >= o.minZ && minZ <= o.maxZ;
    }
}
