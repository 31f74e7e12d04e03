/*
 * Plays charts from a test pack through the whole game screen: countdown, judging of presses and
 * holds, voice fading, flop, results, timing offset and escape. Each song is shaped for one case:
 * Tap Test has three difficulties and voice tracks, Disk Test is overridden from disk, Broken Test
 * has a chart that fails to read, and Undeclared Sound names a sound the pack never declares. All
 * tests share one booted game.
 */
package net.dorvavan.funkinatfriday;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.dorvavan.funkinatfriday.client.screen.SongSelectScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game screen played through the stand-in game, from countdown to results. */
class GameScreenTest {
    @TempDir
    static Path gameDir;
    static StandInGame game;

    @BeforeAll
    static void boot() throws Exception {
        game = new StandInGame.Pack(gameDir)
                .sound("tap").sound("tap_voices").sound("tap_opp").sound("disk").sound("broken")
                .song("tap", """
                        {"title": "Tap Test", "sound": "fafttest:tap", "voices": "fafttest:tap_voices",
                         "voices_opp": "fafttest:tap_opp", "opponent_character": "fafttest:rival"}""",
                        "normal", "{\"bpm\": 120, \"notes\": [[500, 4], [1000, 0], [1500, 3]]}",
                        "hard", "{\"bpm\": 120, \"notes\": [[1000, 0], [1250, 1], [1500, 2], [1750, 3],"
                                + " [2000, 0], [2250, 1], [2500, 2], [2750, 3]]}",
                        "easy", "{\"bpm\": 120, \"notes\": [[1000, 1, 1500], [3000, 2, 1000]]}")
                .song("disk", "{\"title\": \"Disk Test\", \"sound\": \"fafttest:disk\"}",
                        "normal", "{\"notes\": [[1000, 0], [1500, 1], [2000, 2], [2500, 3], [3000, 0]]}")
                .song("broken", "{\"title\": \"Broken Test\", \"sound\": \"fafttest:broken\"}",
                        "normal", "{\"notes\": [[1000, 0, 0, \"mine\"]]}")
                .song("mute", "{\"title\": \"Undeclared Sound\", \"sound\": \"fafttest:nowhere\"}",
                        "normal", "{\"notes\": [[1000, 0]]}")
                .boot();
    }

    @Test
    void onTimePressesGiveSicksAndReachTheResults() throws Exception {
        // Normal has player notes at 1000 and 1500 ms, while [500, 4] is the opponent's. D and K
        // press lanes 0 and 3, as F and J press 1 and 2 below, so both hits are on time and the
        // tally reads SICK 2.
        game.play("Tap Test", "Normal");
        assertEquals(1, game.started("fafttest:tap_voices"));
        assertEquals(1, game.started("fafttest:tap_opp"));
        game.at(1000, "tap D");
        game.at(1500, "tap K");
        game.until("RANK S", 12000);
        game.until("SICK 2   GOOD 0   BAD 0   MISS 0", 3000);
        // SPACE on the results screen returns to the song picker.
        game.run("wait 600", "tap SPACE");
        assertInstanceOf(SongSelectScreen.class, game.game.minecraft().f_91080_);
    }

    @Test
    void noPressesFlopTheRunAndFadeThePlayersVoice() throws Exception {
        game.play("Tap Test", "Hard");
        // wait 0 only runs the game to 1300 ms, 300 ms past the first Hard note, which has gone
        // unpressed.
        game.at(1300, "wait 0");
        assertTrue(game.volume("fafttest:tap_voices") < 0.5f, "the voice fades after the first miss");
        game.until("FLOPPED", 8000);
        assertTrue(game.playing().stream().noneMatch(s -> s.getLocation().m_135815_().startsWith("tap")));
    }

    @Test
    void aHoldReleasedEarlyIsDroppedAndOneReleasedNearItsEndCompletes() throws Exception {
        // Easy holds lane 1 from 1000 to 2500 ms and lane 2 from 3000 to 4000 ms; the first is let
        // go 1100 ms before its end, the second 150 ms before it.
        game.play("Tap Test", "Easy");
        game.at(1000, "press F");
        game.at(1400, "release F");
        // wait 20 lets a frame draw the judgement.
        game.run("wait 20");
        assertTrue(game.game.frameText().contains("DROPPED"));
        game.at(3000, "press J");
        game.at(3850, "release J");
        game.run("wait 20");
        assertFalse(game.game.frameText().contains("DROPPED"));
        assertTrue(game.game.frameText().contains("2") && game.shows("COMBO"), "the hit and the completed hold count 2");
    }

    @Test
    void aChartOnDiskWinsOverThePackedOne() throws Exception {
        // A relative path, so the file lands under the working directory rather than in the pack;
        // finally deletes it so the other tests get the packed chart again.
        Path disk = Path.of("funkin_charts/disk/normal.json");
        StandInGame.write(disk, "{\"notes\": [[1000, 0], [1500, 1], [2000, 2]]}");
        try {
            game.play("Disk Test", "Normal");
            assertTrue(game.shows("CHART: disk"));
            // With no presses every note misses: three from the disk chart, where the packed one
            // would give five.
            game.until("SICK 0   GOOD 0   BAD 0   MISS 3", 14000);
        } finally {
            Files.delete(disk);
        }
    }

    @Test
    void aBrokenChartShowsTheReadErrorAndNeverStarts() throws Exception {
        // Drives the picker by hand, since play() waits for GO, which this chart never reaches.
        game.run("hold funkinatfriday:boombox", "use", "click Broken Test", "click Normal", "wait 4000");
        assertTrue(game.shows("CARTRIDGE READ ERROR"));
        assertEquals(0, game.started("fafttest:broken"));
    }

    @Test
    void notesWaitUntilTheSongIsHeard() throws Exception {
        // fafttest:nowhere has no entry in the pack's sounds.json.
        game.run("hold funkinatfriday:boombox", "use", "click Undeclared Sound", "click Normal", "wait 5000");
        assertEquals(0, game.started("fafttest:nowhere"));
        assertTrue(game.game.frameText().contains("1") && !game.game.frameText().contains("GO"), "the count holds at 1");
    }

    @Test
    void rightBracketMovesTheNoteTimingBy5ms() throws Exception {
        game.play("Tap Test", "Normal");
        // Eighteen steps of 5 ms shift note timing by 90 ms.
        for (int i = 0; i < 18; i++) game.run("press RIGHT_BRACKET");
        game.at(1000, "tap D");
        assertTrue(game.shows("SYNC +160ms"));
        assertTrue(game.game.frameText().contains("GOOD"), "a press on the old beat is now 90 ms early");
        // The same number of steps back undoes the shift for the other tests sharing this game.
        for (int i = 0; i < 18; i++) game.run("press LEFT_BRACKET");
    }

    @Test
    void escapeLeavesAndStopsEverySoundOfTheSong() throws Exception {
        game.play("Tap Test", "Normal");
        // Leaves at 700 ms, after the opponent's 500 ms note and before the first player note.
        game.at(700, "press ESCAPE");
        assertInstanceOf(SongSelectScreen.class, game.game.minecraft().f_91080_);
        assertTrue(game.playing().stream().noneMatch(s -> s.getLocation().m_135827_().equals("fafttest")));
    }
}
