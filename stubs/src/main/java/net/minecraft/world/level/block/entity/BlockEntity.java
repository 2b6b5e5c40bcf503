// Stand-in for Minecraft's BlockEntity: data at a block position, saved to and loaded from tags.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private final BlockState blockState;
    protected @Nullable Level level;
    private DataComponentMap components = DataComponentMap.EMPTY;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    protected abstract void saveAdditional(CompoundTag tag);

    protected abstract void loadAdditional(CompoundTag tag);

    /**
     * The registries argument goes unused here, while Minecraft needs it to encode item data.
     */
    public CompoundTag saveCustomOnly(RegistryAccess registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }

    public CompoundTag saveWithFullMetadata(RegistryAccess registries) {
        CompoundTag tag = saveCustomOnly(registries);
        tag.putString("id", type.id);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public void loadCustomOnly(CompoundTag tag, RegistryAccess registries) {
        loadAdditional(tag);
    }

    /** Creates the block entity named by the tag's id; null when the id is unknown. */
    public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, RegistryAccess registries) {
        BlockEntityType<?> type = BlockEntityType.BY_ID.get(tag.getStringOr("id", ""));
        if (type == null) return null;
        BlockEntity blockEntity = type.create(pos, state);
        // Only loadAdditional runs here: saved components are not read back, and a failing load
        // throws instead of being logged and giving null as in Minecraft.
        blockEntity.loadAdditional(tag);
        return blockEntity;
    }

    public static BlockPos getPosFromTag(ChunkPos chunk, CompoundTag tag) {
        return new BlockPos(tag.getIntOr("x", chunk.getMinBlockX()), tag.getIntOr("y", 0), tag.getIntOr("z", chunk.getMinBlockZ()));
    }

    public DataComponentMap components() {
        return components;
    }

    public void setComponents(DataComponentMap components) {
        this.components = components;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public @Nullable Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Empty here, whereas Minecraft's version marks the chunk for saving and updates comparators
     * next to the block.
     */
    public void setChanged() {
    }
}
