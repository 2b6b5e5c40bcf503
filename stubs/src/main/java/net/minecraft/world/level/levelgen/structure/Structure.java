// Stand-in for Minecraft's Structure: a registered structure type with no generation.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
