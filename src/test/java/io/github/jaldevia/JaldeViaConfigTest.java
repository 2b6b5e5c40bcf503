/*
 * Checks that JaldeViaConfig.load writes a default file when none exists, keeps given values,
 * fills in and writes back missing keys, clamps tickBudgetMs, and falls back to defaults for an
 * empty file.
 */
package io.github.jaldevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JaldeViaConfigTest {
    /**
     * This is the real config directory, so the file is deleted after each test.
     */
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("jaldevia.json");

    @AfterEach
    void removeFile() throws Exception {
        Files.deleteIfExists(file);
    }

    @Test
    void createsReadsRewritesAndClamps() throws Exception {
        Files.deleteIfExists(file);
        assertEquals(25, JaldeViaConfig.load().tickBudgetMs);
        assertTrue(Files.readString(file).contains("\"debugCommands\": false"));

        Files.writeString(file, "{\"tickBudgetMs\": 100, \"maxVolume\": 7}");
        JaldeViaConfig config = JaldeViaConfig.load();
        // A budget of 100 is clamped down to 45, and one of 0 is raised to 1. The given maxVolume
        // of 7 is kept, and the missing maxQueuedTests takes 5.
        assertEquals(45, config.tickBudgetMs);
        assertEquals(7, config.maxVolume);
        assertEquals(5, config.maxQueuedTests);
        assertTrue(Files.readString(file).contains("\"maxQueuedTests\": 5"));

        Files.writeString(file, "{\"tickBudgetMs\": 0}");
        assertEquals(1, JaldeViaConfig.load().tickBudgetMs);
        Files.writeString(file, "");
        assertEquals(25, JaldeViaConfig.load().tickBudgetMs);
    }
}
