// Stand-in for Minecraft's RedstoneLampBlock: a mechanism block type with no behaviour.
package net.minecraft.world.level.block;

public class RedstoneLampBlock extends Block {
    public RedstoneLampBlock(String name) {
        super(name);
    }
}
