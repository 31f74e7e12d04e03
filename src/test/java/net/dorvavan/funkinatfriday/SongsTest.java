/*
 * Checks song discovery over five pack folders plus the mod's own song, and the picker built from
 * the result: its button layout, selecting a song, opening the game at a chosen difficulty, and
 * coming back. The pack's folders exercise defaults, both stage forms, and songs that are left
 * out.
 */
package net.dorvavan.funkinatfriday;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.dorvavan.funkinatfriday.client.gameplay.FunkinStage;
import net.dorvavan.funkinatfriday.client.screen.FunkinScreen;
import net.dorvavan.funkinatfriday.client.song.Song;
import net.dorvavan.funkinatfriday.client.song.SongRegistry;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Songs found in the mod's assets and a resource pack, and the song picker. */
class SongsTest {
    @TempDir
    static Path gameDir;
    static StandInGame game;

    @BeforeAll
    static void boot() throws Exception {
        // One note is enough, since these tests only pick songs and open the game.
        String chart = "{\"notes\": [[1000, 0]]}";
        game = new StandInGame.Pack(gameDir).sound("zed").sound("alpha")
                .song("zed", """
                        {"title": "Zed Song", "artist": "Tester", "sound": "fafttest:zed",
                         "stage": "fafttest:textures/zed_stage.png"}""", "hard", chart)
                .song("alpha", """
                        {"title": "Alpha Tune", "sound": "fafttest:alpha", "difficulties": ["normal", "hard"],
                         "stage": {"player": {"x": 900}, "base_zoom": 1.2}}""", "normal", chart)
                .song("silent", "{\"title\": \"No Sound\"}", "normal", chart)
                .song("blank", "{\"title\": \"Blank Diff\", \"sound\": \"fafttest:zed\", \"difficulties\": [\"\", \"normal\"]}")
                .song("nodiffs", "{\"title\": \"No Diffs\", \"sound\": \"fafttest:zed\", \"difficulties\": []}")
                .boot();
    }

    @Test
    void discoveryReadsEachGoodSongSortedByTitleAndSkipsBadOnes() {
        List<Song> songs = SongRegistry.discover();
        // No Sound has no sound and No Diffs lists no difficulties, so both are expected to be
        // left out. Boombox Rush is not in the pack, so it comes from the mod.
        assertEquals(List.of("Alpha Tune", "Blank Diff", "Boombox Rush", "Zed Song"), songs.stream().map(Song::title).toList());
        Song alpha = songs.get(0), zed = songs.get(3);
        FunkinStage defaults = FunkinStage.defaults();
        assertEquals(new ResourceLocation("fafttest", "zed"), zed.id());
        // Zed lists no difficulties and has only a hard chart, yet all three default names come
        // back.
        assertEquals(List.of("easy", "normal", "hard"), zed.difficulties());
        // A stage given as a string sets only the texture; every other field keeps its default.
        assertEquals(new FunkinStage(new ResourceLocation("fafttest", "textures/zed_stage.png"), defaults.player(),
                defaults.opponent(), defaults.playerFocus(), defaults.opponentFocus(), defaults.baseZoom(),
                defaults.focusZoom(), defaults.panStrength()), zed.stage());
        // A stage object overrides just the fields it names: player x becomes 900 while topY and
        // scale stay default, base zoom becomes 1.2, and the texture stays default.
        assertEquals(new FunkinStage.CharacterPlacement(900, defaults.player().topY(), defaults.player().scale()),
                alpha.stage().player());
        assertEquals(1.2f, alpha.stage().baseZoom());
        assertEquals(defaults.texture(), alpha.stage().texture());
        assertEquals(List.of("normal", "hard"), alpha.difficulties());
    }

    @Test
    void clickingASongThenADifficultyOpensTheGameForThem() throws Exception {
        // In the widgets line, > marks the selected song, the text after a dash is its artist, and
        // the selected song's difficulty buttons come before Close.
        game.run("hold funkinatfriday:boombox", "use", "click Zed Song");
        assertTrue(game.game.transcript().contains(
                "[widgets] Alpha Tune | Blank Diff | Boombox Rush - Funkin at Friday | > Zed Song - Tester | Easy | Normal | Hard | Close"));
        game.run("click Hard", "wait 2500");
        assertInstanceOf(FunkinScreen.class, game.game.minecraft().f_91080_);
        assertEquals(1, game.started("fafttest:zed"));
        assertTrue(game.game.frameText().contains("HARD"));
        // Cleared so the check after ESCAPE can only match a line written on returning to the
        // picker.
        game.game.transcript().clear();
        game.run("press ESCAPE");
        assertTrue(game.game.transcript().contains(
                "[widgets] Alpha Tune | Blank Diff | Boombox Rush - Funkin at Friday | > Zed Song - Tester | Easy | Normal | Hard | Close"),
                "back in the picker the song is still marked");
    }

    @Test
    void aSongListingAnEmptyDifficultyNameGetsAnEmptyButton() throws Exception {
        game.run("hold funkinatfriday:boombox", "use", "click Blank Diff");
        // The empty name gives a button with no label, seen as two spaces between the separators.
        assertTrue(game.game.transcript().contains(
                "[widgets] Alpha Tune | > Blank Diff | Boombox Rush - Funkin at Friday | Zed Song - Tester |  | Normal | Close"));
    }
}
