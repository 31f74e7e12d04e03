/*
 * Shows the freeplay menu: one button per discovered song, a centered row of difficulty buttons
 * for the selected song, and a Close button, with titles and the selected song's credit drawn
 * around them. Picking a song stores it and rebuilds every button; picking a difficulty opens
 * FunkinScreen with that song, the difficulty's index and this screen.
 */
package net.dorvavan.funkinatfriday.client.screen;

import java.util.List;

import net.dorvavan.funkinatfriday.client.song.Song;
import net.dorvavan.funkinatfriday.client.song.SongRegistry;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Freeplay song picker. */
public class SongSelectScreen extends Screen {
    private List<Song> songs = List.of();
    private Song selected;

    public SongSelectScreen() {
        super(Component.m_237113_("Funkin at Friday"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        // Songs are discovered again on each call, but a selection already made is kept; when
        // there is none, the first song is chosen, which is the lowest title after discover's
        // sort.
        songs = SongRegistry.discover();
        if (selected == null && !songs.isEmpty()) {
            selected = songs.get(0);
        }
        rebuild();
    }

    private void rebuild() {
        m_169413_();
        // Song rows start at y 56 and step 24, which is a 20-high button plus 4 of spacing.
        int cx = f_96543_ / 2;
        int y = 56;
        for (Song s : songs) {
            String label = (s.equals(selected) ? "> " : "") + s.display();
            // Each button captures its own song, so a click selects that song and rebuild moves
            // the marker and the difficulty row to it.
            m_142416_(Button.m_253074_(Component.m_237113_(label), b -> {
                selected = s;
                rebuild();
            }).m_252987_(cx - 130, y, 260, 20).m_253136_());
            y += 24;
        }
        if (selected != null) {
            int n = selected.difficulties().size();
            int w = 96, gap = 6;
            // This is the row width used for centering: n = 3 gives 3*96 + 2*6 = 300, so the
            // buttons start at cx-150, cx-48 and cx+54. With no difficulties the loop never runs.
            int total = n * w + (n - 1) * gap;
            int dy = y + 14;
            for (int i = 0; i < n; i++) {
                int diff = i;
                String name = selected.difficulties().get(i);
                // An empty name keeps an empty label, as substring(0, 1) throws on "". The lambda
                // reads the selected field when clicked, and diff holds this button's index.
                m_142416_(Button.m_253074_(Component.m_237113_(name.isEmpty() ? name : name.substring(0, 1).toUpperCase() + name.substring(1)), b ->
                                f_96541_.m_91152_(new FunkinScreen(selected, diff, this)))
                        .m_252987_(cx - total / 2 + i * (w + gap), dy, w, 22).m_253136_());
            }
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(cx - 50, f_96544_ - 30, 100, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        m_280273_(gg);
        gg.m_280653_(f_96547_, Component.m_237113_("FUNKIN AT FRIDAY"),
                f_96543_ / 2, 22, 0xFFFF66AA);
        gg.m_280653_(f_96547_, Component.m_237113_("- freeplay -"),
                f_96543_ / 2, 36, 0xFF9AA0AC);
        if (songs.isEmpty()) {
            gg.m_280653_(f_96547_, Component.m_237113_("No songs found."),
                    f_96543_ / 2, f_96544_ / 2, 0xFFFF6B6B);
        }
        super.m_88315_(gg, mouseX, mouseY, partialTick);
        // The credit is drawn after super, so it sits over the widgets, 16 above the Close
        // button's top edge.
        if (selected != null && !selected.credit().isEmpty()) {
            gg.m_280653_(f_96547_, Component.m_237113_(selected.credit()),
                    f_96543_ / 2, f_96544_ - 46, 0xFF8FA0AC);
        }
    }
}
