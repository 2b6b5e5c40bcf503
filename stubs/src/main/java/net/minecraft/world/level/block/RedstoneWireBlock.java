// Stand-in for Minecraft's RedstoneWireBlock: a mechanism block type with no behaviour.
package net.minecraft.world.level.block;

public class RedstoneWireBlock extends Block {
    public RedstoneWireBlock(String name) {
        super(name);
    }
}
