// Stand-in for Minecraft's NBT tags: a compound or a list of values.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
