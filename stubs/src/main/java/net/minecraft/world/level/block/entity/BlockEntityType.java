// Stand-in for Minecraft's BlockEntityType: an id and a factory for the block entity.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    /**
     * Ids resolve through this map instead of Minecraft's block entity type registry, and no set
     * of valid blocks is kept.
     */
    static final Map<String, BlockEntityType<?>> BY_ID = new HashMap<>();
    public static final BlockEntityType<HopperBlockEntity> HOPPER = new BlockEntityType<>("minecraft:hopper", HopperBlockEntity::new);
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>("minecraft:chest", ChestBlockEntity::new);

    final String id;
    private final BiFunction<BlockPos, BlockState, T> factory;

    private BlockEntityType(String id, BiFunction<BlockPos, BlockState, T> factory) {
        this.id = id;
        this.factory = factory;
        BY_ID.put(id, this);
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.apply(pos, state);
    }
}
