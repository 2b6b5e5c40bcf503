package io.github.jaldevia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Server config persisted to {@code config/jaldevia.json}.
 */
public final class JaldeViaConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Tick time (ms) the benchmark may spend per tick, toward the 50ms real-time budget. */
    public int tickBudgetMs = 25;
    public int maxVolume = 1_000_000;
    /** If true, everyone may use /jaldevia. */
    public boolean allowEveryone = false;
    /** Language for console output. Players get their client's lang. */
    public String consoleLanguage = "en_us";
    /** Maximum number of queued benchmarks. */
    public int maxQueuedTests = 5;
    /** Longest test length anyone may ask for, in game minutes. */
    public int maxTestGameMinutes = 1440;
    /** Limit (ms) on sandbox tick time. */
    public int maxSandboxTickMs = 100;
    /** Maximum AFK distance in blocks. */
    public int maxAfkDistance = 256;
    /** Enables developer commands. */
    public boolean debugCommands = false;

    public static JaldeViaConfig load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve(JaldeVia.MOD_ID + ".json");
        // These defaults stay in effect when there is no file or the file is empty.
        JaldeViaConfig config = new JaldeViaConfig();
        try {
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path)) {
                    JaldeViaConfig loaded = GSON.fromJson(reader, JaldeViaConfig.class);
                    // Gson returns null for an empty file. Fields missing from the JSON keep their
                    // initializer defaults.
                    if (loaded != null) config = loaded;
                }
            }
            // The file is always rewritten, so a first run creates it and fields added later
            // appear in an existing file.
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(config, writer);
            }
        } catch (Exception e) {
            // A failure keeps whatever config was built so far, and the clamp below still runs.
            JaldeVia.LOGGER.error("Could not read {}, using defaults", path, e);
        }
        // Clamp the budget to 1..45 ms so vanilla keeps part of the tick.
        config.tickBudgetMs = Math.max(1, Math.min(config.tickBudgetMs, 45));
        // Only tickBudgetMs is clamped; every other value is returned as read.
        return config;
    }
}
