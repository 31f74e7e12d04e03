package net.dorvavan.funkinatfriday.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Base class for the mod's menu screens: subclass content is drawn on a fixed
 * 1280x720 virtual canvas fitted to the window, plus screen-border flashes for
 * success (green) and wince (red).
 */
public abstract class FafScreen extends Screen {
    /**
     * Success-flash timestamp. Static so the flash can be triggered from anywhere
     * and shows on whichever of these screens is open.
     */
    private static long successFlashMs = 0L;
    /**
     * Over these 260 units the green alpha falls linearly from 0.50 to 0.
     */
    private static final long SUCCESS_FLASH_DUR = 260L;
    /**
     * Wince flash: a self-decaying pulse. Static like the success flash — each
     * wince stores a fresh timestamp + strength.
     */
    private static long winceFlashMs = 0L;
    private static float winceFlashAmt = 0f;
    /** Full fade duration of a wince pulse. */
    private static final long WINCE_FLASH_DUR = 420L;

    protected FafScreen(Component title) {
        super(title);
    }

    /**
     * Flash the four screen borders green. The screens draw the decaying edge
     * vignette.
     */
    public static void flashSuccess() {
        // A second call restarts the flash from full strength rather than stacking with the first.
        successFlashMs = Util.m_137550_();
    }

    /**
     * Flash the four screen borders red. {@code strength} (0..1) scales the
     * flash intensity.
     */
    public static void winceFlash(float strength) {
        winceFlashMs = Util.m_137550_();
        // Both fields are overwritten, so a new wince replaces one still fading, even a stronger
        // one.
        winceFlashAmt = Mth.m_14036_(strength, 0f, 1f);
    }

    @Override
    public boolean m_7043_() {
        // Opening this screen does not pause the game.
        return false;
    }

    @Override
    public final void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        int lw = FixedCanvas.logicalWidth(), lh = FixedCanvas.logicalHeight();
        gg.m_280509_(0, 0, lw, lh, 0xE6101014); /* dark backdrop behind the canvas */

        // Virtual-canvas transform: everything subclasses draw below is in 1280x720,
        // centered in the window.
        float s = FixedCanvas.scale(lw, lh);
        // Letterbox offsets: at 1000x540 logical, s = min(0.78, 0.75) = 0.75, so ox = (1000 - 960)
        // / 2 = 20 and oy = 0. The backdrop fills the bars.
        float ox = (lw - s * FixedCanvas.VW) / 2f, oy = (lh - s * FixedCanvas.VH) / 2f;
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(ox, oy, 0);
        gg.m_280168_().m_85841_(s, s, 1f);
        // The translate already places the canvas, so subclasses draw from origin 0,0.
        renderCanvas(gg, 0, 0, partialTick); // full virtual canvas
        gg.m_280168_().m_85849_();

        // This comes after the pop so widgets are neither scaled nor offset by the canvas
        // transform.
        super.m_88315_(gg, mouseX, mouseY, partialTick); // widgets, in logical screen coordinates
        // Drawn last so the flashes overlay both the canvas and the widgets.
        drawJuice(gg, lw, lh); // border flashes span the true window edges
    }

    /**
     * Subclass content, drawn inside the virtual-canvas transform — use
     * FixedCanvas.VW/VH for layout extents.
     */
    protected abstract void renderCanvas(GuiGraphics gg, float x, float y, float partialTick);

    /** Screen-border juice flashes (green success, red wince) over the true window edges. */
    private void drawJuice(GuiGraphics gg, int lw, int lh) {
        RenderSystem.enableBlend(); // the bands are translucent
        // The fd >= 0 check skips a stored timestamp later than the current reading.
        long fd = Util.m_137550_() - successFlashMs;
        if (fd >= 0 && fd < SUCCESS_FLASH_DUR)
            drawEdgeVignette(gg, lw, lh, 0x37FF6B, (1f - fd / (float) SUCCESS_FLASH_DUR) * 0.50f);
        long wd = Util.m_137550_() - winceFlashMs;
        // Wince alpha is strength times a linear fade times 0.60. Strength 0.5 at 210 of 420 gives
        // 0.5 * 0.5 * 0.6 = 0.15.
        if (wd >= 0 && wd < WINCE_FLASH_DUR)
            drawEdgeVignette(gg, lw, lh, 0x00C00000, winceFlashAmt * (1f - wd / (float) WINCE_FLASH_DUR) * 0.60f);
    }

    /** A solid border band at all four screen edges that fades out toward the middle. */
    private static void drawEdgeVignette(GuiGraphics gg, int w, int h, int rgb, float alpha) {
        // Depth is a sixth of the shorter side, but never under 24. At 1280x720 it is 120, so each
        // of the 12 steps is 10 thick.
        int depth = Math.max(24, Math.min(w, h) / 6), steps = 12;
        float maxA = Mth.m_14036_(alpha, 0f, 1f);
        int th = Math.max(1, depth / steps); // band thickness per step
        for (int i = 0; i < steps; i++) {
            float f = 1f - i / (float) steps;
            // Quadratic falloff: step 0 gets the full alpha, and step 11 (f = 1/12) gets about
            // 0.7% of it.
            int a = (int) (maxA * f * f * 255f);
            if (a <= 0) continue;
            // Only the low 24 bits of rgb are kept; alpha goes in the top byte.
            int col = (a << 24) | (rgb & 0xFFFFFF);
            int o = i * depth / steps;
            gg.m_280509_(0, o, w, o + th, col); // top band
            gg.m_280509_(0, h - o - th, w, h - o, col); // bottom band
            gg.m_280509_(o, o, o + th, h - o, col); // left band
            gg.m_280509_(w - o - th, o, w - o, h - o, col); // right band
        }
    }
}
