// Stand-in for Minecraft's block list: the blocks the mod's farms and the console commands use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

public final class Blocks {
    public static final Block AIR = register(new Block("air"));
    public static final Block STONE = register(new Block("stone"));
    public static final Block COBBLESTONE = register(new Block("cobblestone"));
    public static final Block SAND = register(new Block("sand"));
    public static final Block GLASS = register(new Block("glass"));
    public static final Block CACTUS = register(new Block("cactus"));
    public static final Block WATER = register(new Block("water"));
    /**
     * These are plain one-state blocks here; Minecraft gives water, the bed, the composter, the
     * hopper and the chest their own block classes, and the bed a block entity.
     */
    public static final Block RED_BED = register(new Block("red_bed"));
    public static final Block COMPOSTER = register(new Block("composter"));
    public static final Block HOPPER = register(new Block("hopper", BlockEntityType.HOPPER));
    public static final Block CHEST = register(new Block("chest", BlockEntityType.CHEST));
    public static final Block PISTON = register(new PistonBaseBlock("piston"));
    public static final Block OBSERVER = register(new ObserverBlock("observer"));
    public static final Block DISPENSER = register(new DispenserBlock("dispenser"));
    public static final Block REPEATER = register(new DiodeBlock("repeater"));
    public static final Block REDSTONE_WIRE = register(new RedstoneWireBlock("redstone_wire"));
    public static final Block REDSTONE_LAMP = register(new RedstoneLampBlock("redstone_lamp"));

    private Blocks() {}

    private static Block register(Block block) {
        // The id comes from the display name here, whereas Minecraft registers each block under an
        // explicit id.
        String name = block.getName().getString().toLowerCase().replace(' ', '_');
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
