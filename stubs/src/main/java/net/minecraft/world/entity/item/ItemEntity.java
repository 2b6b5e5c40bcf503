// Stand-in for Minecraft's ItemEntity: an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<ItemEntity> type, ServerLevel level) {
        super(type, level);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (!item.isEmpty()) tag.put("Item", item.save());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // An entity loaded without an item stays here; Minecraft's ItemEntity discards itself when
        // its loaded stack is empty.
        item = tag.getCompound("Item").map(ItemStack::parse).orElse(ItemStack.EMPTY);
    }
}
