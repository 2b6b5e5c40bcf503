// Stand-in for Minecraft's GameRules: the rules the mod and the stand-in read; the stand-in has no command to change them.
package net.minecraft.world.level.gamerules;

public final class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>(true);
    public static final GameRule<Boolean> SPECTATORS_GENERATE_CHUNKS = new GameRule<>(true);

    public <T> T get(GameRule<T> rule) {
        return rule.defaultValue;
    }

    /** A rule and its default value. */
    public static final class GameRule<T> {
        private final T defaultValue;

        GameRule(T defaultValue) {
            this.defaultValue = defaultValue;
        }
    }
}
