package io.github.jaldevia.debug;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Test farms that the debug commands build and run, by name. Positions are relative to the
 * farm's lowest corner, the origin.
 */
public final class TestScenarios {

    /** Builds a farm with its lowest corner at the origin. */
    @FunctionalInterface
    public interface Builder {
        void build(ServerLevel level, BlockPos origin);
    }

    /**
     * A farm: its builder, the offset of its opposite corner, its output containers and the AFK
     * point, all relative to the origin.
     */
    public record Scenario(String name, Builder builder, Vec3i size, List<Vec3i> outputs, Vec3 afk) {
        public BlockPos max(BlockPos origin) {
            return origin.offset(size);
        }
    }

    /**
     * A 5x3x5 cactus farm. The cactus stands on sand in the middle of the floor, with a hopper on
     * each side of the sand. Its second block grows next to cobblestone and breaks at once, and
     * the cactus item falls into one of the hoppers. A glass floor and a glass ring keep items
     * from leaving the farm.
     */
    private static final Scenario CACTUS = new Scenario("cactus", TestScenarios::buildCactus, new Vec3i(4, 2, 4),
        List.of(new Vec3i(1, 0, 2), new Vec3i(3, 0, 2), new Vec3i(2, 0, 1), new Vec3i(2, 0, 3)),
        new Vec3(2.5, 1, -3.5));

    public static final Map<String, Scenario> ALL = Map.of(CACTUS.name(), CACTUS);

    private TestScenarios() {
    }

    private static void buildCactus(ServerLevel level, BlockPos origin) {
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                boolean ring = x == 0 || x == 4 || z == 0 || z == 4;
                set(level, origin, x, 0, z, Blocks.GLASS);
                set(level, origin, x, 1, z, ring ? Blocks.GLASS : Blocks.AIR);
                set(level, origin, x, 2, z, Blocks.AIR);
            }
        }
        set(level, origin, 2, 0, 2, Blocks.SAND);
        for (Vec3i output : CACTUS.outputs()) {
            set(level, origin, output.getX(), output.getY(), output.getZ(), Blocks.HOPPER);
        }
        set(level, origin, 2, 1, 2, Blocks.CACTUS);
        set(level, origin, 3, 2, 2, Blocks.COBBLESTONE);
    }

    private static void set(ServerLevel level, BlockPos origin, int x, int y, int z, Block block) {
        BlockState state = block.defaultBlockState();
        level.setBlock(origin.offset(x, y, z), state, Block.UPDATE_ALL);
    }
}
