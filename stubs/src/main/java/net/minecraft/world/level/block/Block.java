// Stand-in for Minecraft's Block: a registered block type with one state and no behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class Block {
    /** setBlock flags, which the stand-in does not act on. */
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = 3;
    private final String name;
    private final BlockState state;
    final @Nullable BlockEntityType<?> entityType;

    public Block(String name, @Nullable BlockEntityType<?> entityType) {
        this.name = name;
        this.entityType = entityType;
        this.state = new BlockState(this);
    }

    public Block(String name) {
        this(name, null);
    }

    public BlockState defaultBlockState() {
        return state;
    }

    public @Nullable BlockEntityType<?> entityType() {
        return entityType;
    }

    /** The display name, made from the id: {@code red_bed} reads "Red Bed". */
    public Component getName() {
        return Component.literal(Item.displayName(name));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
