package net.dorvavan.funkinatfriday.client.screen;

import net.minecraft.client.Minecraft;

/**
 * The menu virtual canvas: FAF screens author their UI in one fixed coordinate
 * space and rely on a GuiGraphics transform to fit the real window, so different
 * window sizes and GUI scales show the same canvas at a different scale instead
 * of remapping the layout.
 */
public final class FixedCanvas {
    /**
     * A 16:9 authoring space. Subclass layout uses these extents regardless of window size or GUI
     * scale.
     */
    public static final int VW = 1280;
    public static final int VH = 720;

    private FixedCanvas() {}

    /** Logical (GUI-scaled) window size from the Minecraft singleton. */
    public static int logicalWidth() {
        return Minecraft.m_91087_().m_91268_().m_85445_();
    }
    public static int logicalHeight() {
        return Minecraft.m_91087_().m_91268_().m_85446_();
    }

    /** Fit scale: largest scale with the canvas fully inside. */
    public static float scale(int logicalW, int logicalH) {
        // The limiting axis fills and the other is letterboxed. 427x240 gives min(0.334, 0.333) =
        // 0.333.
        return Math.min(logicalW / (float) VW, logicalH / (float) VH);
    }
}
