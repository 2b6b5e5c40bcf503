// Stand-in for Minecraft's fluid list.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid WATER = new Fluid();

    private Fluids() {}
}
