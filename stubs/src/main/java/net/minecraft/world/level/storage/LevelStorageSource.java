// Stand-in for Minecraft's LevelStorageSource: the world folder a server uses.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public final class LevelStorageSource {
    private LevelStorageSource() {}

    public record LevelStorageAccess(Path levelDirectory) {
        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.id()).normalize();
        }
    }
}
