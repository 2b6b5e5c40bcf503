package io.github.jaldevia.text;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.jaldevia.JaldeVia;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tiny translation layer.
 *
 * <p>Keeps one table per language, loaded from the bundled {@code /jaldevia/lang/*.json}
 * resources, and resolves every message against the recipient's language.
 *
 * <p>The language used for a player is the one their own client reports
 * ({@code clientInformation().language()}), falling back to the console language for the
 * console.
 */
public final class Lang {

    /** A supported language. The JSON resources keep the vanilla naming ({@code en_us}/{@code de_de}). */
    public enum Language {
        EN("en_us", Locale.US),
        DE("de_de", Locale.GERMANY);

        final String file;
        final Locale locale;

        Language(final String file, final Locale locale) {
            this.file = file;
            this.locale = locale;
        }
    }

    private static final Map<Language, Map<String, String>> TABLES = new EnumMap<>(Language.class);
    private static Language consoleLanguage = Language.EN;

    private Lang() {
    }

    /**
     * Builds the translation tables from {@code en_us.json} / {@code de_de.json} in the
     * mod resources and derives the console language from {@code consoleLanguageCode}.
     * A language whose resource is missing or unreadable ends up with an empty table.
     */
    public static void load(final String consoleLanguageCode) {
        for (final Language language : Language.values()) {
            // Each language gets a new table even when its resource is absent, so raw() finds an
            // entry for every language after load.
            final Map<String, String> table = new HashMap<>();
            try (final InputStream in = Lang.class.getResourceAsStream(
                    "/jaldevia/lang/" + language.file + ".json")) {
                if (in != null) {
                    final JsonObject json = JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    // getAsString throws on a nested object or array. Entries read before that
                    // point stay in the table, which is still stored below.
                    json.entrySet().forEach(
                            e -> table.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (final Exception e) {
                JaldeVia.LOGGER.error("Could not load JaldeVia language {}", language.file, e);
            }
            TABLES.put(language, table);
        }
        // The console language is set only after all tables are rebuilt. A second load replaces
        // every table.
        consoleLanguage = byCode(consoleLanguageCode);
    }

    /** Maps a vanilla locale code ({@code "de_de"}, {@code "en_US"}, …) to a supported language; unknown → English. */
    public static Language byCode(@Nullable final String code) {
        // Any code starting with "de" maps to German, so "de_at" and "de_CH" do too. Null and
        // every other code map to English.
        return code != null && code.toLowerCase(Locale.ROOT).startsWith("de") ? Language.DE : Language.EN;
    }

    /**
     * The language to use for {@code player}'s display: their own client language, or the
     * console language for the console ({@code null}).
     */
    public static Language of(@Nullable final ServerPlayer player) {
        return player == null ? consoleLanguage : byCode(player.clientInformation().language());
    }

    /** Convenience overload for command handlers that hold a {@link CommandSourceStack}. */
    public static Language of(final CommandSourceStack source) {
        return of(source.getPlayer());
    }

    /**
     * The raw template for {@code key} in {@code language}, falling back to English and then
     * to the key itself.
     */
    public static String raw(final Language language, final String key) {
        // Before load() has run, every table is missing and the key itself is returned.
        String value = TABLES.getOrDefault(language, Map.of()).get(key);
        if (value == null) {
            value = TABLES.getOrDefault(Language.EN, Map.of()).getOrDefault(key, key);
        }
        return value;
    }

    /**
     * Renders {@code key} in {@code language} by substituting {@code {0}}, {@code {1}}, …
     * with {@code args}. Returns a styled {@link Component} so numeric arguments can render in
     * the language-correct number format ({@code 6.204.231} vs {@code 6,204,231}).
     *
     * <p>Plain index substitution (not {@code String.format}), so a literal {@code %} in a
     * template is harmless. Braces without a numeric index are kept as written; an index with
     * no matching argument renders as {@code ?}.
     */
    public static MutableComponent tr(final Language language, final String key,
            final Object... args) {
        final String template = raw(language, key);

        final MutableComponent result = Component.empty();
        int from = 0;
        while (from < template.length()) {
            final int open = template.indexOf('{', from);
            // The closing brace is the first one after the opening brace, so "{a{0}" keeps "{a{0}"
            // literally and its {0} is not substituted.
            final int close = open < 0 ? -1 : template.indexOf('}', open);
            if (open < 0 || close < 0) {
                result.append(template.substring(from));
                break;
            }
            result.append(template.substring(from, open));
            final String index = template.substring(open + 1, close);
            try {
                final int i = Integer.parseInt(index);
                result.append(i >= 0 && i < args.length
                        ? argument(language, args[i])
                        : Component.literal("?"));
            } catch (final NumberFormatException ignored) {
                result.append(template.substring(open, close + 1));
            }
            from = close + 1;
        }
        return result;
    }

    /**
     * A substituted argument. A {@link Msg} is rendered in {@code language}; an unstyled
     * {@link Component} is turned gold while a styled one is kept as is; integers and decimals
     * are formatted for {@code language}; anything else is its string value. Plain values are
     * shown in {@link ChatFormatting#GOLD}.
     */
    private static Component argument(final Language language, final Object arg) {
        if (arg instanceof Msg msg) {
            return msg.render(language);
        }
        if (arg instanceof Component component) {
            // Only unstyled components are copied before styling, because withStyle changes the
            // component it is called on and would otherwise recolour the caller's instance.
            return component.getStyle().isEmpty()
                    ? component.copy().withStyle(ChatFormatting.GOLD)
                    : component;
        }
        // Only Integer and Long get grouping. Short, Byte, BigDecimal and similar fall through to
        // String.valueOf below.
        if (arg instanceof Integer || arg instanceof Long) {
            return Component.literal(integer(language, ((Number) arg).longValue()))
                    .withStyle(ChatFormatting.GOLD);
        }
        if (arg instanceof Double || arg instanceof Float) {
            // Double and Float always show exactly one fraction digit here, independent of rate().
            return Component.literal(decimal(language, ((Number) arg).doubleValue(), 1))
                    .withStyle(ChatFormatting.GOLD);
        }
        return Component.literal(String.valueOf(arg)).withStyle(ChatFormatting.GOLD);
    }

    /** A translation deferred until the recipient's language is known. */
    public record Msg(String key, Object... args) {

        /** Resolves the key in {@code language}. */
        public MutableComponent render(final Language language) {
            // Nested Msg arguments are rendered in the same language as this one.
            return Lang.tr(language, key, args);
        }
    }

    /**
     * Formats an integer in {@code language}'s grouping — {@code 6204231} → {@code 6.204.231}
     * (de) / {@code 6,204,231} (en).
     */
    public static String integer(final Language language, final long value) {
        return NumberFormat.getIntegerInstance(language.locale).format(value);
    }

    /**
     * Formats a decimal with exactly {@code digits} fraction digits in {@code language} —
     * {@code 1234.5} → {@code 1.234,5} (de) / {@code 1,234.5} (en).
     */
    public static String decimal(final Language language, final double value, final int digits) {
        // A fresh instance is made on every call because the two setters below change the
        // formatter's state.
        final NumberFormat format = NumberFormat.getNumberInstance(language.locale);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        return format.format(value);
    }

    /**
     * Formats a rate for display: values at or above 100 and whole values are rounded and
     * shown without a decimal; anything else keeps a single fraction digit.
     */
    public static String rate(final Language language, final double value) {
        // 250.7 becomes "251", 3.0 becomes "3" and 12.34 becomes "12.3". A value just under 100
        // can still round to "100.0".
        return value >= 100.0 || value == Math.rint(value)
                ? integer(language, Math.round(value))
                : decimal(language, value, 1);
    }

    /** A block position in the {@code X Y Z} form, coordinates in gold. */
    public static Component pos(final BlockPos pos) {
        return Component.literal(pos.getX() + " " + pos.getY() + " " + pos.getZ())
                .withStyle(ChatFormatting.GOLD);
    }

    /** A position in the {@code X Y Z} form with one decimal, coordinates in gold. */
    public static Component pos(final Vec3 pos) {
        // Locale.ROOT keeps the decimal point as '.' whatever the recipient's language is.
        return Component.literal(String.format(Locale.ROOT, "%.1f %.1f %.1f",
                pos.x, pos.y, pos.z)).withStyle(ChatFormatting.GOLD);
    }

    /** Formats a remaining-seconds count as {@code m:ss} or {@code h:mm:ss}; {@code "…"} when negative. */
    public static String eta(final long seconds) {
        if (seconds < 0) {
            return "…";
        }
        final long h = seconds / 3600;
        // Minutes wrap at 60 only so that the hours field can take them. 3725 gives "1:02:05",
        // while 125 gives "2:05" with the minutes unpadded.
        final long m = (seconds / 60) % 60;
        final long s = seconds % 60;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /**
     * Formats a tick span as a compact duration: {@code "14 s"} under a minute,
     * {@code "9 min"} / {@code "9 min 30 s"} up to an hour, {@code "1 h"} / {@code "1 h 5 min"}
     * thereafter. The units are not localised.
     */
    public static String duration(final long ticks) {
        // Integer division at 20 ticks per second drops partial seconds, so 39 ticks gives "1 s"
        // and 19 ticks gives "0 s".
        final long seconds = ticks / 20;
        if (seconds < 60) {
            return seconds + " s";
        }
        final long minutes = seconds / 60;
        if (minutes < 60) {
            final long rest = seconds % 60;
            return rest == 0 ? minutes + " min" : minutes + " min " + rest + " s";
        }
        // Above an hour the seconds are dropped: 75600 ticks is 3780 s, which is 63 min, shown as
        // "1 h 3 min".
        final long hours = minutes / 60;
        final long restMinutes = minutes % 60;
        return restMinutes == 0 ? hours + " h" : hours + " h " + restMinutes + " min";
    }
}
