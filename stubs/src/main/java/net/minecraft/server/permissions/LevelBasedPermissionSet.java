// Stand-in for Minecraft's permission levels: 0 for everyone up to 4 for the owner.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet {
    ALL, MODERATOR, GAMEMASTER, ADMIN, OWNER;

    public int level() {
        return ordinal();
    }
}
