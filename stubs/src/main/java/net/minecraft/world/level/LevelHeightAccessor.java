// Stand-in for Minecraft's LevelHeightAccessor: the vertical range of a level.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default int getSectionsCount() {
        return getHeight() >> 4;
    }

    default int getMinSectionY() {
        return getMinY() >> 4;
    }

    default int getSectionIndex(int y) {
        return (y >> 4) - getMinSectionY();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSectionY();
    }
}
