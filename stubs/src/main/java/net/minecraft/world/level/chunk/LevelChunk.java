// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level, with its block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    private final ServerLevel level;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        super(pos, level, level.palettedContainerFactory());
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** Sets the block and creates or drops its block entity; returns the old state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = getSectionIndex(pos.getY());
        BlockState old = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old != state) {
            blockEntities.remove(pos);
            if (state.hasBlockEntity()) setBlockEntity(state.getBlock().entityType().create(pos, state));
            markUnsaved();
        }
        return old;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    /** Light sources come from blocks; stand-in blocks emit no light, so there is nothing to collect. */
    public void initializeLightSources() {
    }
}
