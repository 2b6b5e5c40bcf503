// Stand-in for Minecraft's item list.
package net.minecraft.world.item;


public final class Items {
    public static final Item AIR = Item.byName("air");
    public static final Item BLAZE_ROD = Item.byName("blaze_rod");

    private Items() {}
}
