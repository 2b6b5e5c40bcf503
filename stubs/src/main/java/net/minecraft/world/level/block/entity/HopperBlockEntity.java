// Stand-in for Minecraft's hopper block entity: 5 slots, and the container lookup at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state, 5);
    }

    /** The block entity container at {@code pos}, else a container entity in that block, else null. */
    public static @Nullable Container getContainerAt(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof Container container) return container;
        for (Entity entity : level.getEntities((Entity) null, new AABB(pos), e -> e instanceof Container)) {
            return (Container) entity;
        }
        return null;
    }
}
