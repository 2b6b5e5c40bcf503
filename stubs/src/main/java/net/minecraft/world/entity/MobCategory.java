// Stand-in for Minecraft's MobCategory: the spawn categories with their mob caps.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER(70),
    MISC(-1);

    private final int max;

    MobCategory(int max) {
        this.max = max;
    }

    public int getMaxInstancesPerChunk() {
        return max;
    }
}
