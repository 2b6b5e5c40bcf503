// Stand-in for Minecraft's DataComponentType: the key of one kind of component.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {}
