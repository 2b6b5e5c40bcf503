// Stand-in for Minecraft's TagValueOutput: collects saved data into a compound tag.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput {
    private final CompoundTag tag = new CompoundTag();

    public static TagValueOutput createWithContext(ProblemReporter reporter, RegistryAccess registries) {
        // The reporter and registries are ignored here, unlike in Minecraft.
        return new TagValueOutput();
    }

    public CompoundTag tag() {
        return tag;
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
