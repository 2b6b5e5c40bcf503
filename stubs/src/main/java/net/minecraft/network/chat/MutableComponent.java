// Stand-in for Minecraft's mutable text component: styling and appending change it in place.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /**
     * Returns a plain string here; Minecraft's getContents returns a ComponentContents object.
     */
    MutableComponent(String text) { this.text = text; }

    @Override public Style getStyle() { return style; }

    @Override public String getContents() { return text; }

    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    @Override
    public String toString() {
        return "literal{" + text + "}" + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]")
                + (style.isEmpty() ? "" : "[style=" + style + "]");
    }
}
