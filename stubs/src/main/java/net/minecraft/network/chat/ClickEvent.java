// Stand-in for Minecraft's click event of a text component.
package net.minecraft.network.chat;

public sealed interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}

    record SuggestCommand(String command) implements ClickEvent {}

    record CopyToClipboard(String value) implements ClickEvent {}
}
