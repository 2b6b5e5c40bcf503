// Stand-in for Minecraft's point-of-interest kinds: beds are homes, composters farmers' workstations.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiTypes {
    public static final Holder<PoiType> HOME = Holder.direct(new PoiType("home", 1));
    public static final Holder<PoiType> FARMER = Holder.direct(new PoiType("farmer", 1));

    private PoiTypes() {}

    public static Optional<Holder<PoiType>> forState(BlockState state) {
        // Only red beds count here, either half; Minecraft's home type takes the head half of
        // every bed color.
        if (state.is(Blocks.RED_BED)) return Optional.of(HOME);
        if (state.is(Blocks.COMPOSTER)) return Optional.of(FARMER);
        return Optional.empty();
    }
}
