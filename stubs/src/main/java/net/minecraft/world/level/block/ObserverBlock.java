// Stand-in for Minecraft's ObserverBlock: a mechanism block type with no behaviour.
package net.minecraft.world.level.block;

public class ObserverBlock extends Block {
    public ObserverBlock(String name) {
        super(name);
    }
}
