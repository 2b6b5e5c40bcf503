/*
 * Checks Lang's {n} substitution and how a language is chosen: the player's own setting if
 * supported, else English, with the console following the loaded language.
 */
package io.github.jaldevia.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.jaldevia.TestServer;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class LangTest {

    /**
     * Lang.load sets shared static state, so English is loaded again for the tests that follow.
     */
    @AfterAll
    static void restore() {
        Lang.load("en_us");
    }

    @Test
    void substitutesOnlyIndexesWithAnArgument() {
        // An unknown key is its own template.
        assertEquals("a 7 b ? c ? d {x} e", Lang.tr(Lang.Language.EN, "a {0} b {1} c {-1} d {x} e", 7).getString());
    }

    @Test
    void choosesThePlayersLanguageTheConsoleLanguageOrEnglish() throws Exception {
        try (TestServer test = new TestServer()) {
            Lang.load("de_de");
            ServerPlayer player = test.player("Alex");
            // A new player gets English even though the console language is German.
            assertEquals(Lang.Language.EN, Lang.of(player));
            test.run("<Alex> lang de_DE");
            assertEquals(Lang.Language.DE, Lang.of(player));
            // An unsupported language falls back to English.
            test.run("<Alex> lang fr_fr");
            assertEquals(Lang.Language.EN, Lang.of(player));
            // With no player, the loaded console language is used.
            assertEquals(Lang.Language.DE, Lang.of((ServerPlayer) null));
            assertEquals("Overworld", Lang.raw(Lang.Language.EN, "dimension.minecraft.overworld"));
            // An unknown key comes back as the key itself.
            assertEquals("no.such.key", Lang.raw(Lang.Language.DE, "no.such.key"));
        }
    }
}
