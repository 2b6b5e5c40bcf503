// Stand-in for Minecraft's GameRules: the rules the mod and the stand-in read, with their defaults.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public final class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>(true);
    public static final GameRule<Boolean> SPECTATORS_GENERATE_CHUNKS = new GameRule<>(true);
    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }

    /** A rule and its default; each rule is its own key. */
    public static final class GameRule<T> {
        private final T defaultValue;

        GameRule(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        T defaultValue() {
            return defaultValue;
        }
    }
}
