// Stand-in for the host (Minecraft 1.20.1): maths helpers.
package net.minecraft.util;

public class Mth {
    /** clamp */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** lerp */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** hsvToRgb: hue, saturation and value in 0..1 to packed 0xRRGGBB. */
    public static int m_14169_(float hue, float saturation, float value) {
        // Hue is first wrapped into 0..1, so any hue gives a color here; Minecraft does not wrap
        // it and throws for a negative hue.
        float h = (hue - (float) Math.floor(hue)) * 6f;
        int sector = (int) h % 6;
        float f = h - (float) Math.floor(h);
        float p = value * (1f - saturation);
        float q = value * (1f - f * saturation);
        float t = value * (1f - (1f - f) * saturation);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return m_14045_((int) (r * 255f), 0, 255) << 16 | m_14045_((int) (g * 255f), 0, 255) << 8
                | m_14045_((int) (b * 255f), 0, 255);
    }
}
