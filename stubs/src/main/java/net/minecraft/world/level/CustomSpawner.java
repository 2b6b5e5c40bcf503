// Stand-in for Minecraft's CustomSpawner: extra spawners a level runs (none here).
package net.minecraft.world.level;

public interface CustomSpawner {
}
