// Stand-in for the host (Minecraft 1.20.1): the game's 9-px-high font, drawn with a Java2D
// monospaced face.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    /** lineHeight */
    public final int f_92710_ = 9;
    final java.awt.Font face = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    private final FontMetrics metrics;

    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = g.getFontMetrics(face);
        g.dispose();
    }

    /** width */
    public int m_92895_(String text) {
        return metrics.stringWidth(text);
    }
}
