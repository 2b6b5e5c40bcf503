// Stand-in for Minecraft's NBT list: compounds, strings or numbers in order.
package net.minecraft.nbt;

import java.util.ArrayList;

public final class ListTag extends ArrayList<Object> implements Tag {
    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Object value : this) copy.add(value instanceof Tag tag ? tag.copy() : value);
        return copy;
    }
}
