// Stand-in for Minecraft's TagValueInput: saved data to load, with a reporter for its problems.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public record TagValueInput(ProblemReporter reporter, CompoundTag tag) {
    public static TagValueInput create(ProblemReporter reporter, RegistryAccess registries, CompoundTag tag) {
        return new TagValueInput(reporter, tag);
    }
}
