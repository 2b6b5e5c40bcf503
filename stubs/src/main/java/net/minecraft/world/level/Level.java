// Stand-in for Minecraft's Level: a dimension's key, type and level data.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    protected final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionType;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType.value();
    }

    public long getGameTime() {
        return levelData.getGameTime();
    }

    @Override
    public int getMinY() {
        return dimensionType().minY();
    }

    @Override
    public int getHeight() {
        return dimensionType().height();
    }

    /**
     * Both lookups are left to subclasses here, while Minecraft's Level implements them itself.
     */
    public abstract @Nullable BlockEntity getBlockEntity(BlockPos pos);

    public abstract List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);
}
