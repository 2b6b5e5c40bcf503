// Stand-in for Minecraft's AbstractContainerMenu: the open menu of a player.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /** Sends changed slots to the client; the stand-in has no client, so nothing is sent. */
    public void broadcastChanges() {
    }
}
