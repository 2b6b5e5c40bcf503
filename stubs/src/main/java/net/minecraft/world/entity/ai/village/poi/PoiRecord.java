// Stand-in for Minecraft's PoiRecord: a point of interest and its free claim tickets.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public final class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;

    PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
        this.pos = pos;
        this.poiType = poiType;
        this.freeTickets = poiType.value().maxTickets();
    }

    public BlockPos getPos() {
        return pos;
    }

    public Holder<PoiType> getPoiType() {
        return poiType;
    }

    boolean hasSpace() {
        return freeTickets > 0;
    }

    boolean isOccupied() {
        return freeTickets < poiType.value().maxTickets();
    }

    /**
     * Unlike Minecraft, this marks nothing dirty, and the stub cannot release tickets again.
     */
    boolean acquireTicket() {
        if (freeTickets <= 0) return false;
        freeTickets--;
        return true;
    }
}
