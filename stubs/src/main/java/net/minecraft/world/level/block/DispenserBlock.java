// Stand-in for Minecraft's DispenserBlock: a mechanism block type with no behaviour.
package net.minecraft.world.level.block;

public class DispenserBlock extends Block {
    public DispenserBlock(String name) {
        super(name);
    }
}
