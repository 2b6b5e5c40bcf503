// Stand-in for Minecraft's hover event of a text component.
package net.minecraft.network.chat;

public sealed interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
