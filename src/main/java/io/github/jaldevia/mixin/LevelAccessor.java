package io.github.jaldevia.mixin;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WritableLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter for {@link Level}'s {@code levelData} field, used to swap in {@link io.github.jaldevia.sandbox.SandboxLevelData}. */
@Mixin(Level.class)
public interface LevelAccessor {

    @Accessor("levelData")
    @Mutable
    void jaldevia$setLevelData(WritableLevelData levelData);
}
