// Stand-in for Minecraft's PoiManager: the points of interest of a level by position, with claims.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Records live only in this in-memory map and are never written out; Minecraft's PoiManager keeps
 * them per chunk section in region files on disk.
 */
public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new HashMap<>();

    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace), IS_OCCUPIED(PoiRecord::isOccupied), ANY(record -> true);

        private final Predicate<PoiRecord> test;

        Occupancy(Predicate<PoiRecord> test) {
            this.test = test;
        }
    }

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), new PoiRecord(pos.immutable(), type));
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return Optional.ofNullable(records.get(pos)).map(PoiRecord::getPoiType);
    }

    public Stream<PoiRecord> getInChunk(Predicate<Holder<PoiType>> type, ChunkPos chunk, Occupancy occupancy) {
        return records.values().stream().filter(r -> ChunkPos.containing(r.getPos()).equals(chunk)
                && type.test(r.getPoiType()) && occupancy.test.test(r));
    }

    /** Re-registers the section's points of interest from its blocks. */
    public void checkConsistencyWithBlocks(SectionPos section, LevelChunkSection blocks) {
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockPos pos = new BlockPos(SectionPos.sectionToBlockCoord(section.x(), x),
                            SectionPos.sectionToBlockCoord(section.y(), y), SectionPos.sectionToBlockCoord(section.z(), z));
                    Optional<Holder<PoiType>> type = PoiTypes.forState(blocks.getBlockState(x, y, z));
                    if (type.isEmpty()) records.remove(pos);
                    else if (!type.equals(getType(pos))) add(pos, type.get());
                }
            }
        }
    }

    /** Claims the nearest free point of interest within {@code distance} that passes both tests. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> type, BiPredicate<Holder<PoiType>, BlockPos> filter,
                                   BlockPos near, int distance) {
        return records.values().stream()
                .filter(r -> r.hasSpace() && type.test(r.getPoiType()) && filter.test(r.getPoiType(), r.getPos())
                        && r.getPos().distSqr(near) <= (double) distance * distance)
                .min(Comparator.comparingDouble(r -> r.getPos().distSqr(near)))
                .filter(PoiRecord::acquireTicket)
                .map(PoiRecord::getPos);
    }
}
