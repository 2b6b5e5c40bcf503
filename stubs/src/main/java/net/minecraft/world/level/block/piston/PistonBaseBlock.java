// Stand-in for Minecraft's PistonBaseBlock: a mechanism block type with no behaviour.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class PistonBaseBlock extends Block {
    public PistonBaseBlock(String name) {
        super(name);
    }
}
