// Stand-in for Minecraft's Marker: an invisible entity that only has a position.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public class Marker extends Entity {
    public Marker(EntityType<Marker> type, ServerLevel level) {
        super(type, level);
    }
}
