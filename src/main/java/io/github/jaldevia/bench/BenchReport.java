/*
 * Turns a finished benchmark run into chat lines: a header describing the farm, test, outputs, AFK
 * spot and mode, then per-item hourly rates, mob tallies, experience and performance, then
 * warnings and two clickable actions. build is the entry point and calls Stat.of to get the mean,
 * spread and range of each per-hour rate across trials. With no trials it returns early after the
 * warnings. When neither items nor mobs appeared, addDiagnosis lists which blocks activated and
 * which mechanism blocks stayed idle. The copy action captures the text of every line added before
 * it, so it must be added last.
 */
package io.github.jaldevia.bench;

import io.github.jaldevia.text.Lang;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Renders a finished {@link BenchRun} into the chat lines shown to the player: statistics,
 * warnings and clickable lines that re-run the same test or copy the report.
 */
public final class BenchReport {

    /**
     * Caps the item lines; the rest fold into one line with their count, so 20 items show 15 lines
     * plus one line saying 5 more.
     */
    private static final int MAX_ITEM_LINES = 15;
    /**
     * Caps the entries in each mob summary and in the diagnosis activity list.
     */
    private static final int MAX_MOB_ENTRIES = 6;

    private BenchReport() {
    }

    /** Mean, standard deviation, minimum and maximum of one per-hour rate across the trials. */
    record Stat(double mean, double stdDev, double min, double max) {
        /**
         * Each trial's raw count from value is first turned into a per-hour rate by perHour, so
         * every statistic here is per hour.
         */
        static Stat of(List<TrialResult> results, Function<TrialResult, Long> value) {
            double[] rates = results.stream().mapToDouble(r -> r.perHour(value.apply(r))).toArray();
            double mean = 0;
            // min starts at Double.MAX_VALUE so the first rate always replaces it.
            double min = Double.MAX_VALUE;
            double max = 0;
            for (double rate : rates) {
                mean += rate;
                min = Math.min(min, rate);
                max = Math.max(max, rate);
            }
            // build returns early on an empty result list before any call here, so rates has at
            // least one entry on every path in this class.
            mean /= rates.length;
            double variance = 0;
            for (double rate : rates) variance += (rate - mean) * (rate - mean);
            // Sample standard deviation, dividing by n−1: rates 100 and 200 give mean 150, squared
            // deviations summing to 5000, and sqrt(5000/1) ≈ 70.7. A single trial reports 0.
            double stdDev = rates.length > 1 ? Math.sqrt(variance / (rates.length - 1)) : 0;
            // With no rates, min falls back to 0 so Double.MAX_VALUE never reaches the report.
            return new Stat(mean, stdDev, rates.length == 0 ? 0 : min, max);
        }
    }

    /** Builds all report lines for {@code run} in {@code lang}. */
    public static List<Component> build(BenchRun run, Lang.Language lang) {
        List<Component> lines = new ArrayList<>();
        lines.add(Lang.tr(lang, "report.title").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));

        // A failure is shown in red right under the title, and the rest of the report is still
        // built.
        if (run.failure() != null) {
            lines.add(run.failure().render(lang).withStyle(ChatFormatting.RED));
        }

        FarmSnapshot snapshot = run.snapshot();
        BoundingBox box = snapshot.box();
        lines.add(line(lang, "report.farm", box.getXSpan(), box.getYSpan(), box.getZSpan(),
                Lang.pos(new BlockPos(box.minX(), box.minY(), box.minZ())),
                dimensionName(lang, snapshot)));

        BenchSettings settings = run.settings();
        lines.add(line(lang, "report.test", run.results().size(),
                Lang.duration(settings.measureTicks()), Lang.duration(settings.warmupTicks())));
        // An empty output list selects the auto wording; otherwise the count of outputs is shown.
        lines.add(run.outputs().isEmpty()
                ? line(lang, "report.outputs.auto")
                : line(lang, "report.outputs.drained", run.outputs().size()));
        // afkDefaulted only switches the message key; the same position is shown either way.
        lines.add(line(lang, run.afkDefaulted() ? "report.afk.default" : "report.afk", Lang.pos(run.afk())));
        lines.add(snapshot.realistic()
                ? line(lang, "report.mode.realistic", snapshot.chunkCopies().size())
                : line(lang, "report.mode.ideal"));

        List<TrialResult> results = run.results();
        // With no trials no statistics are computed. Warnings still appear, but neither the re-run
        // nor the copy button is added.
        if (results.isEmpty()) {
            lines.add(Lang.tr(lang, run.cancelled() ? "report.cancelled_empty" : "report.no_trials")
                    .withStyle(ChatFormatting.YELLOW));
            addWarnings(run, lang, lines);
            return lines;
        }

        // Items, highest mean rate first
        Set<Item> items = new LinkedHashSet<>();
        // The LinkedHashSet collects each item seen in any trial exactly once, even if other
        // trials never produced it.
        results.forEach(r -> items.addAll(r.items().keySet()));
        List<Item> sorted = new ArrayList<>(items);
        // The negated mean sorts highest rate first. Stat.of is recomputed on every comparison, so
        // the cost grows with both items and trials.
        sorted.sort(Comparator.comparingDouble((Item i) -> -Stat.of(results, r -> r.items().getLong(i)).mean()));

        // The no-items message and diagnosis appear only when mobs are also absent. If only mobs
        // appeared, the item section stays silent and the mob lines follow.
        boolean anyMobs = results.stream().anyMatch(r -> !r.spawned().isEmpty() || !r.died().isEmpty());
        if (sorted.isEmpty()) {
            if (!anyMobs) {
                lines.add(Lang.tr(lang, "report.no_items").withStyle(ChatFormatting.YELLOW));
                addDiagnosis(run, lang, lines);
            }
        } else {
            lines.add(Lang.tr(lang, "report.items").withStyle(ChatFormatting.WHITE));
            for (Item item : sorted.subList(0, Math.min(MAX_ITEM_LINES, sorted.size()))) {
                Stat stat = Stat.of(results, r -> r.items().getLong(item));
                // Spread and range are shown only with more than one trial, since with one the
                // deviation is 0 and min equals max.
                lines.add(statLine(lang, item.getName(item.getDefaultInstance()), stat, results.size() > 1));
            }
            if (sorted.size() > MAX_ITEM_LINES) {
                lines.add(Lang.tr(lang, "report.more_items", sorted.size() - MAX_ITEM_LINES)
                        .withStyle(ChatFormatting.GRAY));
            }
        }

        // Mob tallies, spawns and deaths listed apart
        Component spawned = mobSummary(lang, results, TrialResult::spawned);
        // mobSummary returns null when no trial recorded any type, so the line is left out.
        if (spawned != null) lines.add(line(lang, "report.spawned", spawned));
        Component died = mobSummary(lang, results, TrialResult::died);
        if (died != null) lines.add(line(lang, "report.died", died));

        Stat xp = Stat.of(results, TrialResult::experience);
        // The experience line appears only when the mean hourly rate is above zero.
        if (xp.mean() > 0) {
            lines.add(line(lang, "report.xp", Lang.rate(lang, xp.mean())));
        }

        lines.add(line(lang, "report.perf", Lang.rate(lang, run.speed()), Lang.decimal(lang, run.lagMs(), 2))
                .withStyle(ChatFormatting.GRAY));

        if (run.cancelled()) {
            lines.add(Lang.tr(lang, "warn.cancelled", results.size()).withStyle(ChatFormatting.YELLOW));
        }
        addWarnings(run, lang, lines);

        // One-click re-run + a button that copies the whole report (in the reader's language) to the clipboard.
        StringBuilder plain = new StringBuilder();
        // getString flattens each line to its resolved text in the reader's language. It runs
        // before the buttons are appended, so the copied text excludes them.
        for (Component reportLine : lines) plain.append(reportLine.getString()).append('\n');
        // The re-run command rebuilds the start arguments from the settings and adds realistic
        // when the snapshot used realistic mode.
        lines.add(Lang.tr(lang, "report.again").withStyle(s -> s.withColor(ChatFormatting.AQUA)
                        .withClickEvent(new ClickEvent.RunCommand("/jaldevia start " + settingsArgument(settings)
                                + (snapshot.realistic() ? " realistic" : "")))
                        .withHoverEvent(new HoverEvent.ShowText(Lang.tr(lang, "report.again.hover"))))
                .append(Component.literal("  "))
                .append(Lang.tr(lang, "report.copy").withStyle(s -> s.withColor(ChatFormatting.AQUA)
                        .withClickEvent(new ClickEvent.CopyToClipboard(plain.toString().strip()))
                        .withHoverEvent(new HoverEvent.ShowText(Lang.tr(lang, "report.copy.hover"))))));
        return lines;
    }

    /** No item came out, and no mob either: show which blocks activated and which mechanisms never did. */
    private static void addDiagnosis(BenchRun run, Lang.Language lang, List<Component> lines) {
        // Maps each block to the number of times it activated during the run.
        Object2IntMap<Block> activity = run.activity();
        if (activity.isEmpty()) {
            lines.add(Lang.tr(lang, "report.no_activity").withStyle(ChatFormatting.YELLOW));
        } else {
            List<Block> moved = new ArrayList<>(activity.keySet());
            // Most active first; only the top MAX_MOB_ENTRIES appear, each rendered as name, count
            // and ×.
            moved.sort(Comparator.comparingInt((Block b) -> -activity.getInt(b)));
            MutableComponent summary = Component.empty();
            for (int i = 0; i < Math.min(MAX_MOB_ENTRIES, moved.size()); i++) {
                if (i > 0) summary.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
                summary.append(moved.get(i).getName().copy().withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(" " + Lang.integer(lang, activity.getInt(moved.get(i))) + "×")
                                .withStyle(ChatFormatting.GOLD));
            }
            lines.add(line(lang, "report.activity", summary));
        }

        // Mechanism blocks in the farm that never activated during the run
        MutableComponent idle = Component.empty();
        boolean any = false;
        // blockCounts gives how many of each block the farm holds; that count is shown beside each
        // idle mechanism.
        for (Map.Entry<Block, Integer> entry : run.snapshot().blockCounts().entrySet()) {
            // Skips blocks that are not mechanisms and any block with a nonzero activation count.
            if (!isMechanism(entry.getKey()) || activity.getInt(entry.getKey()) != 0) continue;
            // any doubles as the separator flag, so a comma goes only before the second and later
            // entries.
            if (any) idle.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
            idle.append(entry.getKey().getName().copy().withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" (" + entry.getValue() + ")").withStyle(ChatFormatting.GOLD));
            any = true;
        }
        if (any) lines.add(line(lang, "report.never_activated", idle));
    }

    /**
     * Decides which blocks count as mechanisms for the idle list: piston bases, observers,
     * dispensers (droppers extend it), diodes such as repeaters and comparators, redstone wire and
     * lamps.
     */
    private static boolean isMechanism(Block block) {
        return block instanceof PistonBaseBlock
                || block instanceof ObserverBlock
                || block instanceof DispenserBlock
                || block instanceof DiodeBlock
                || block instanceof RedstoneWireBlock
                || block instanceof RedstoneLampBlock;
    }

    private static String settingsArgument(BenchSettings settings) {
        // A custom preset is rebuilt with 1200 ticks per minute and 20 per second. Trials 5,
        // measureTicks 36000 and warmupTicks 600 give "custom 5 30 30". Integer division
        // truncates, and Math.max keeps a measure under one minute at 1 rather than 0.
        if (!settings.name().equals("custom")) return settings.name();
        // A custom preset has no name of its own; rebuild it from trials, measured minutes and warm-up seconds
        return "custom " + settings.trials() + " " + Math.max(1, settings.measureTicks() / 1200)
                + " " + (settings.warmupTicks() / 20);
    }

    private static void addWarnings(BenchRun run, Lang.Language lang, List<Component> lines) {
        // The list is copied so that adding the mob-cap warning here leaves the run's own list
        // unchanged.
        List<Lang.Msg> warnings = new ArrayList<>(run.warnings());
        // Natural monster spawns in ideal mode point to the mob cap
        if (run.naturalMonsterSpawns() > 0 && !run.snapshot().realistic()) {
            warnings.add(new Lang.Msg("warn.mobcap"));
        }
        // The warnings header is added only when there is at least one warning.
        if (!warnings.isEmpty()) {
            lines.add(Lang.tr(lang, "report.warnings").withStyle(ChatFormatting.GOLD));
            for (Lang.Msg warning : warnings) {
                lines.add(Component.literal(" ⚠ ").withStyle(ChatFormatting.GOLD)
                        .append(warning.render(lang).withStyle(ChatFormatting.YELLOW)));
            }
        }
    }

    /**
     * Gives every plain line the same gray base style; callers can restyle the returned component.
     */
    private static MutableComponent line(Lang.Language lang, String key, Object... args) {
        return Lang.tr(lang, key, args).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Builds a bullet, the name, then the bold mean with " /h". With spread it adds "±deviation"
     * and "(min–max)", all formatted through Lang.rate.
     */
    private static Component statLine(Lang.Language lang, Component name, Stat stat, boolean showSpread) {
        MutableComponent line = Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY)
                .append(name.copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(Lang.rate(lang, stat.mean()))
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD))
                .append(Component.literal(" /h").withStyle(ChatFormatting.GREEN));
        if (showSpread) {
            line.append(Component.literal("  ±" + Lang.rate(lang, stat.stdDev()))
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("  (" + Lang.rate(lang, stat.min()) + "–"
                            + Lang.rate(lang, stat.max()) + ")").withStyle(ChatFormatting.DARK_GRAY));
        }
        return line;
    }

    /**
     * part selects either the spawned or the died map. Types from all trials are ordered by mean
     * hourly rate, the first MAX_MOB_ENTRIES are shown, and an ellipsis marks any beyond that.
     */
    private static Component mobSummary(Lang.Language lang, List<TrialResult> results,
                                        Function<TrialResult, Object2LongMap<EntityType<?>>> part) {
        Set<EntityType<?>> types = new LinkedHashSet<>();
        results.forEach(r -> types.addAll(part.apply(r).keySet()));
        if (types.isEmpty()) return null;

        List<EntityType<?>> sorted = new ArrayList<>(types);
        sorted.sort(Comparator.comparingDouble(
                (EntityType<?> t) -> -Stat.of(results, r -> part.apply(r).getLong(t)).mean()));
        MutableComponent summary = Component.empty();
        for (int i = 0; i < Math.min(MAX_MOB_ENTRIES, sorted.size()); i++) {
            EntityType<?> type = sorted.get(i);
            if (i > 0) summary.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
            summary.append(type.getDescription().copy().withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" " + Lang.rate(lang, Stat.of(results, r -> part.apply(r).getLong(type)).mean()))
                            .withStyle(ChatFormatting.GOLD));
        }
        if (sorted.size() > MAX_MOB_ENTRIES) {
            summary.append(Component.literal(", …").withStyle(ChatFormatting.GRAY));
        }
        return summary;
    }

    private static Component dimensionName(Lang.Language lang, FarmSnapshot snapshot) {
        // An identifier such as minecraft:overworld becomes the key dimension.minecraft.overworld.
        String id = snapshot.dimension().identifier().toString();
        String key = "dimension." + id.replace(':', '.');
        String name = Lang.raw(lang, key);
        // When Lang.raw hands back the key unchanged, no translation exists, so the raw identifier
        // is shown instead.
        return Component.literal(name.equals(key) ? id : name).withStyle(ChatFormatting.GOLD);
    }
}
