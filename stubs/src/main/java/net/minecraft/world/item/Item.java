// Stand-in for Minecraft's Item: a registered item type with a stack size.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    /** The item of that id in the minecraft namespace, registered on first use. */
    public static Item byName(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // Unknown names register a new item here; Minecraft's item registry gives air instead.
        return item != null ? item : Registry.register(BuiltInRegistries.ITEM, id, new Item(64));
    }

    public static String displayName(String id) {
        return Arrays.stream(id.split("_")).map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1))
                .collect(Collectors.joining(" "));
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public Component getName(ItemStack stack) {
        // A literal built from the id here, not Minecraft's translated name.
        return Component.literal(displayName(BuiltInRegistries.ITEM.getKey(this).getPath()));
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
