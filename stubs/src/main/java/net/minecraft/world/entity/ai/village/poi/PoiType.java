// Stand-in for Minecraft's PoiType: a kind of point of interest and how many may claim it.
package net.minecraft.world.entity.ai.village.poi;

public record PoiType(String name, int maxTickets) {}
