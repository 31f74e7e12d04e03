/*
 * Checks that /fafbot toggles autoplay with an action bar line each way, and that with autoplay on
 * the bot scores a whole chart while a player's lane press is ignored.
 */
package net.dorvavan.funkinatfriday;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /fafbot toggles autoplay, and the bot plays a whole run. */
class BotTest {
    @TempDir
    static Path gameDir;
    static StandInGame game;

    @BeforeAll
    static void boot() throws Exception {
        // Of the eight notes, [800, 4] sits on an opponent lane, so seven are the player's and the
        // run is expected to end at SICK 7.
        game = new StandInGame.Pack(gameDir).sound("bot")
                .song("bot", "{\"title\": \"Bot Test\", \"sound\": \"fafttest:bot\"}", "normal",
                        "{\"bpm\": 120, \"notes\": [[800, 4], [1000, 0], [1250, 1], [1500, 2, 600], [1500, 3],"
                                + " [2500, 0], [2600, 1], [2700, 0]]}")
                .boot();
    }

    @Test
    void fafbotTogglesAndTheBotHitsEveryNoteWhileTheLaneKeysAreIgnored() throws Exception {
        game.run("/fafbot", "/fafbot");
        List<String> bar = game.game.transcript().stream().filter(l -> l.startsWith("[action bar]")).toList();
        assertEquals(List.of("[action bar] Funkin bot autoplay: ON", "[action bar] Funkin bot autoplay: OFF"), bar);
        game.run("/fafbot");
        game.play("Bot Test", "Normal");
        game.at(400, "tap D");
        assertFalse(game.game.transcript().contains("[sound] minecraft:f_12209_"), "a ghost press is ignored");
        // The bot alone must play through all seven player notes within 14 seconds of frames.
        game.until("SICK 7   GOOD 0   BAD 0   MISS 0", 14000);
        // Turns autoplay back off, leaving it as the test began.
        game.run("/fafbot");
    }
}
