// Stand-in for the host (Minecraft 1.20.1's game window): an image of the window's pixels and
// its GUI scale.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public class Window {
    private final BufferedImage image;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        this.guiScale = guiScale;
    }

    public BufferedImage getImage() { return image; }
    public int getGuiScale() { return guiScale; }

    /** getGuiScaledWidth */
    public int m_85445_() { return image.getWidth() / guiScale; }

    /** getGuiScaledHeight */
    public int m_85446_() { return image.getHeight() / guiScale; }
}
