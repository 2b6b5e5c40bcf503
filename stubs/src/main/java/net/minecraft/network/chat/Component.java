// Stand-in for Minecraft's text component: own text, a style and sibling components.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;

public interface Component extends Message {
    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return literal(""); }

    Style getStyle();

    /** Own text, without the siblings. */
    String getContents();

    List<Component> getSiblings();

    /** Plain text of this and all siblings, depth first. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    /** Shallow copy: new sibling list, same siblings. */
    default MutableComponent copy() {
        MutableComponent copy = literal(getContents()).setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }
}
