// Stand-in for Minecraft's DiodeBlock: a mechanism block type with no behaviour.
package net.minecraft.world.level.block;

public class DiodeBlock extends Block {
    public DiodeBlock(String name) {
        super(name);
    }
}
