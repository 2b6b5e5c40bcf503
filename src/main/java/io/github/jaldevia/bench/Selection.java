package io.github.jaldevia.bench;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One player's farm selection: two corners, the dimension they were set in, the AFK spot and the
 * output containers. Corners and the AFK spot are written only through {@link Wand}.
 */
public final class Selection {
    private @Nullable BlockPos pos1;
    private @Nullable BlockPos pos2;
    private @Nullable ResourceKey<Level> dimension;
    private @Nullable Vec3 afk;
    private final List<BlockPos> outputs = new ArrayList<>();

    void setCorner(int which, BlockPos pos, ResourceKey<Level> dimension) {
        // Both corners lie in one dimension: a corner set in another one drops the other corner.
        if (dimension != this.dimension) {
            pos1 = null;
            pos2 = null;
        }
        if (which == 1) {
            pos1 = pos.immutable();
        } else {
            pos2 = pos.immutable();
        }
        this.dimension = dimension;
    }

    void setAfk(Vec3 afk) {
        this.afk = afk;
    }

    public @Nullable BlockPos pos1() {
        return pos1;
    }

    public @Nullable BlockPos pos2() {
        return pos2;
    }

    /** The box spanned by both corners, or null until both are set. */
    public @Nullable BoundingBox box() {
        return pos1 == null || pos2 == null ? null : BoundingBox.fromCorners(pos1, pos2);
    }

    public @Nullable ResourceKey<Level> dimension() {
        return dimension;
    }

    public @Nullable Vec3 afk() {
        return afk;
    }

    public List<BlockPos> outputs() {
        return outputs;
    }

    /** Adding a position that is already an output keeps one entry. */
    public void addOutput(BlockPos pos) {
        if (!outputs.contains(pos)) {
            outputs.add(pos.immutable());
        }
    }

    public void removeOutput(BlockPos pos) {
        outputs.remove(pos);
    }

    public void clearOutputs() {
        outputs.clear();
    }
}
