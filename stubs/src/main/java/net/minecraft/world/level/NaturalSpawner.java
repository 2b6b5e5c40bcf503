// Stand-in for Minecraft's NaturalSpawner: monsters appear on dark floors near players, under the mob cap.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Differs from Minecraft's spawner: only the monster cap is tracked, each attempt tries one
 * position over the whole height range, and every spawn is a single zombie rather than a pack
 * picked from the biome's spawn list.
 */
public final class NaturalSpawner {
    /** Chunk distance of the square that lies wholly inside the 128-block spawn circle. */
    public static final int INSCRIBED_SQUARE_SPAWN_DISTANCE_CHUNK = 5;
    /** The mob cap counts per this many spawning chunks. */
    private static final int MAGIC_NUMBER = 17 * 17;

    private NaturalSpawner() {}

    /**
     * Counts only Mob instances of the MONSTER category; Minecraft counts every mob category here.
     */
    public static SpawnState createState(int spawnableChunkCount, Iterable<Entity> entities) {
        int monsters = 0;
        for (Entity entity : entities) {
            if (entity instanceof Mob mob && mob.getType().category() == MobCategory.MONSTER) monsters++;
        }
        return new SpawnState(spawnableChunkCount, monsters);
    }

    /** One spawn attempt in the chunk at a random column and height. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state) {
        if (!state.canSpawnForCategory(MobCategory.MONSTER)) return;
        BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + level.getRandom().nextInt(16),
                level.getMinY() + 1 + level.getRandom().nextInt(level.getHeight() - 2),
                chunk.getPos().getMinBlockZ() + level.getRandom().nextInt(16));
        if (isValidSpawnPosition(level, pos)) {
            spawnCategoryForPosition(MobCategory.MONSTER, level, pos);
            state.monsters++;
        }
    }

    private static boolean isValidSpawnPosition(ServerLevel level, BlockPos pos) {
        return !level.getBlockState(pos.below()).isAir() && level.getBlockState(pos).isAir()
                && level.getBlockState(pos.above()).isAir()
                && level.getBrightness(LightLayer.SKY, pos) == 0 && level.getBrightness(LightLayer.BLOCK, pos) == 0
                && level.getChunkSource().chunkMap.anyPlayerCloseEnoughTo(pos, 128)
                // Nothing spawns within 24 blocks of a player.
                && level.getChunkSource().chunkMap.getPlayersCloseForSpawning(ChunkPos.containing(pos)).stream()
                        .noneMatch(player -> player.position().distanceTo(Vec3.atBottomCenterOf(pos)) < 24);
    }

    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, BlockPos pos) {
        // The category argument is ignored here; Minecraft uses it to choose the spawned type.
        Mob mob = (Mob) EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntityWithPassengers(mob);
    }

    public static final class SpawnState {
        private final int spawnableChunkCount;
        private int monsters;

        SpawnState(int spawnableChunkCount, int monsters) {
            this.spawnableChunkCount = spawnableChunkCount;
            this.monsters = monsters;
        }

        public int getSpawnableChunkCount() {
            return spawnableChunkCount;
        }

        boolean canSpawnForCategory(MobCategory category) {
            return monsters < category.getMaxInstancesPerChunk() * spawnableChunkCount / MAGIC_NUMBER;
        }
    }
}
