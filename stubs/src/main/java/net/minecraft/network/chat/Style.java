// Stand-in for Minecraft's immutable text style: colour, bold, click and hover events.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public boolean isEmpty() { return color == null && bold == null && clickEvent == null && hoverEvent == null; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public Style withColor(ChatFormatting color) { return new Style(color, bold, clickEvent, hoverEvent); }

    public Style withBold(Boolean bold) { return new Style(color, bold, clickEvent, hoverEvent); }

    public Style withClickEvent(ClickEvent event) { return new Style(color, bold, event, hoverEvent); }

    public Style withHoverEvent(HoverEvent event) { return new Style(color, bold, clickEvent, event); }

    /**
     * Any format that is not a colour sets bold here, so italic, underline and reset all give
     * bold; Minecraft treats each format separately.
     */
    public Style applyFormat(ChatFormatting format) {
        return format.isColor() ? withColor(format) : withBold(true);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
