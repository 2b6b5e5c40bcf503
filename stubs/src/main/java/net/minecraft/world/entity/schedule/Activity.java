// Stand-in for Minecraft's Activity: what a brain is doing.
package net.minecraft.world.entity.schedule;

public record Activity(String name) {
    public static final Activity PANIC = new Activity("panic");
}
