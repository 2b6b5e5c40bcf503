// Stand-in for Minecraft's player Inventory: 36 slots and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public final class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    /** Stores the stack, merging into equal stacks first; the stack shrinks by what was stored. */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < items.length && !stack.isEmpty(); slot++) {
            ItemStack here = items[slot];
            if (here.isEmpty()) {
                items[slot] = stack.copy();
                stack.setCount(0);
            } else if (here.isSameItemSameComponents(stack) && here.getCount() < here.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.setCount(here.getCount() + moved);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }
}
