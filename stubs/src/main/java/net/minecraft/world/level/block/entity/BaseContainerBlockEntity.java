// Stand-in for Minecraft's container block entities: item slots saved under "Items".
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot].isEmpty()) continue;
            CompoundTag item = items[slot].save();
            // Slot is written here as an int, but Minecraft's ContainerHelper writes it as a byte.
            // Minecraft's container also saves its custom name and lock, and this stub does not.
            item.putInt("Slot", slot);
            list.add(item);
        }
        tag.put("Items", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        for (Object entry : tag.getListOrEmpty("Items")) {
            CompoundTag item = (CompoundTag) entry;
            int slot = item.getIntOr("Slot", -1);
            if (slot >= 0 && slot < items.length) items[slot] = ItemStack.parse(item);
        }
    }
}
