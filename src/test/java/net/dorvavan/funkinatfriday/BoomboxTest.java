/*
 * Boots the game once over a pack with no songs or sounds, then checks what the mod alone
 * registers, which creative tab holds the Boombox, and the Boombox's tooltip and use result. Both
 * tests share that game, and its transcript is never cleared between them.
 */
package net.dorvavan.funkinatfriday;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.dorvavan.funkinatfriday.client.screen.SongSelectScreen;
import net.dorvavan.funkinatfriday.registry.FafItems;
import net.dorvavan.funkinatfriday.registry.FafSounds;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading the mod, and the Boombox: its tab, tooltip and right-click. */
class BoomboxTest {
    @TempDir
    static Path gameDir;
    static StandInGame game;

    @BeforeAll
    static void boot() throws Exception {
        game = new StandInGame.Pack(gameDir).boot();
    }

    @Test
    void loadingRegistersTheSoundsAndPutsTheBoomboxInToolsAndUtilitiesOnly() {
        // The registry must hand back the very instance the mod's holder gives, not a second item
        // under the same id, and the Boombox must not stack.
        assertSame(FafItems.BOOMBOX.get(), ForgeRegistries.ITEMS.getValue(new ResourceLocation("funkinatfriday:boombox")));
        assertEquals(1, FafItems.BOOMBOX.get().getMaxStackSize());
        for (var sound : List.of(FafSounds.FUNKIN_SONG, FafSounds.RANK_STUNNING, FafSounds.RANK_OMEGA)) {
            assertSame(sound.get(), ForgeRegistries.SOUND_EVENTS.getValue(sound.getId()));
            assertEquals(sound.getId(), sound.get().getLocation());
        }
        // Collectors.toMap throws on a repeated key, so two tabs sharing a display name would fail
        // here rather than overwrite each other.
        Map<String, Boolean> holdsBoombox = CreativeModeTabs.TABS.values().stream().collect(Collectors.toMap(
                tab -> tab.getName(), tab -> tab.getItems().stream().anyMatch(s -> s.getItem() == FafItems.BOOMBOX.get())));
        // Keeping only the true entries and comparing with a one-entry map checks both that Tools
        // & Utilities holds the Boombox and that no other tab does.
        assertEquals(Map.of("Tools & Utilities", true), Map.copyOf(holdsBoombox.entrySet().stream()
                .filter(Map.Entry::getValue).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));
    }

    @Test
    void itsTooltipReadsRightClickAndUsingItOpensThePickerOnlyOnTheClient() throws Exception {
        game.run("hold funkinatfriday:boombox", "tooltip", "use");
        List<String> said = game.game.transcript();
        assertTrue(said.contains("[tooltip] Right-click to play. [GRAY]"));
        assertTrue(said.contains("[use] client SUCCESS, server CONSUME"));
        // The use runs on both sides, as the line above shows, but just one picker screen may
        // open.
        assertEquals(1, said.stream().filter(l -> l.startsWith("[screen] SongSelectScreen")).count());
        assertInstanceOf(SongSelectScreen.class, game.game.minecraft().f_91080_);
    }
}
