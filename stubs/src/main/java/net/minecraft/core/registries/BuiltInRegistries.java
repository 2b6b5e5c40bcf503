// Stand-in for Minecraft's built-in registries that the mod and the stand-in fill in code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<TicketType> TICKET_TYPE = new Registry<>(Registries.TICKET_TYPE);
    /**
     * Starts empty here; Minecraft bootstraps it with every vanilla block.
     */
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);

    private BuiltInRegistries() {}
}
