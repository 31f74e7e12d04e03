// Stand-in for the host (Minecraft 1.20.1): GUI drawing, done with Java2D into the window's image.
// Fills, gradients, text, blits of textures read through the resource manager and tinted by
// setColor, all under the pose stack's transform and the GUI scale. Each string drawn is also
// noted, so what a frame shows can be read back.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.RescaleOp;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.slf4j.Logger;

public class GuiGraphics {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<ResourceLocation, BufferedImage> TEXTURES = new HashMap<>();
    private static final Map<BufferedImage, Integer> UNIFORM = new HashMap<>();
    private final Minecraft minecraft;
    private final BufferedImage target;
    private final Graphics2D g;
    private final int guiScale;
    private final List<String> text;
    private final PoseStack pose = new PoseStack();
    private final float[] shaderColor = {1f, 1f, 1f, 1f};

    public GuiGraphics(Minecraft minecraft, BufferedImage target, int guiScale, List<String> text) {
        this.minecraft = minecraft;
        this.target = target;
        this.g = target.createGraphics();
        this.guiScale = guiScale;
        this.text = text;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /** pose */
    public PoseStack m_280168_() { return pose; }

    /** flush */
    public void m_280262_() {}

    /** setColor: the shader colour that tints later blits. */
    public void m_280246_(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    private void transform() {
        Matrix4f m = pose.m_85850_().m_252922_();
        AffineTransform at = AffineTransform.getScaleInstance(guiScale, guiScale);
        at.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g.setTransform(at);
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), argb);
    }

    /**
     * A rectangle under a transform without rotation is blended straight into the window's
     * pixels, Java2D being slow at translucent fills; any other goes through Java2D.
     */
    private void fill(float x1, float y1, float x2, float y2, int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        if (m.m01() != 0f || m.m10() != 0f || !(target.getRaster().getDataBuffer() instanceof DataBufferInt buffer)) {
            transform();
            g.setPaint(new Color(argb, true));
            g.fill(new Rectangle2D.Float(x1, y1, x2 - x1, y2 - y1));
            return;
        }
        float ax = m.m00() * guiScale, ay = m.m11() * guiScale, tx = m.m30() * guiScale, ty = m.m31() * guiScale;
        int px1 = Math.round(Math.min(ax * x1, ax * x2) + tx), px2 = Math.round(Math.max(ax * x1, ax * x2) + tx);
        int py1 = Math.round(Math.min(ay * y1, ay * y2) + ty), py2 = Math.round(Math.max(ay * y1, ay * y2) + ty);
        int width = target.getWidth();
        px1 = Math.max(px1, 0);
        py1 = Math.max(py1, 0);
        px2 = Math.min(px2, width);
        py2 = Math.min(py2, target.getHeight());
        int[] pixels = buffer.getData();
        // red and blue blend side by side in one int, alpha taken as 0..256
        alpha += alpha >> 7;
        int keep = 256 - alpha, srb = (argb & 0xFF00FF) * alpha, sg = (argb & 0xFF00) * alpha;
        for (int y = py1; y < py2; y++) {
            int row = y * width;
            for (int i = row + px1; i < row + px2; i++) {
                int d = pixels[i];
                pixels[i] = 0xFF000000 | (((d & 0xFF00FF) * keep + srb) >>> 8 & 0xFF00FF)
                        | (((d & 0xFF00) * keep + sg) >>> 8 & 0xFF00);
            }
        }
    }

    /** fillGradient: top colour to bottom colour. */
    public void m_280024_(int x1, int y1, int x2, int y2, int argbTop, int argbBottom) {
        transform();
        g.setPaint(new GradientPaint(0, y1, new Color(argbTop, true), 0, y2, new Color(argbBottom, true)));
        g.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component message, int centerX, int y, int argb) {
        m_280430_(font, message, centerX - font.m_92895_(message.getString()) / 2, y, argb);
    }

    /** drawString, with shadow; returns the end x. */
    public int m_280430_(Font font, Component message, int x, int y, int argb) {
        return m_280614_(font, message, x, y, argb, true);
    }

    /** drawString; a colour whose top alpha bits are zero draws opaque, as the game's font does. */
    public int m_280614_(Font font, Component message, int x, int y, int argb, boolean shadow) {
        String s = message.getString();
        text.add(s);
        if ((argb & 0xFC000000) == 0) argb |= 0xFF000000;
        transform();
        g.setFont(font.face);
        if (shadow) {
            g.setColor(new Color((argb & 0xFCFCFC) >> 2 | (argb & 0xFF000000), true));
            g.drawString(s, x + 1, y + 8);
        }
        g.setColor(new Color(argb, true));
        g.drawString(s, x, y + 7);
        return x + font.m_92895_(s) + (shadow ? 1 : 0);
    }

    /** blit: the region (u, v, uWidth, vHeight) of a texW x texH texture into x, y, width, height. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int texWidth, int texHeight) {
        BufferedImage image = TEXTURES.computeIfAbsent(texture, this::load);
        Integer uniform = UNIFORM.get(image);
        if (uniform != null) {
            // a texture of one colour draws as a fill of that colour, tinted
            int a = Math.round((uniform >>> 24) * shaderColor[3]);
            if (a == 0) return;
            int r = Math.round((uniform >> 16 & 0xFF) * shaderColor[0]);
            int gr = Math.round((uniform >> 8 & 0xFF) * shaderColor[1]);
            int b = Math.round((uniform & 0xFF) * shaderColor[2]);
            fill(x, y, x + width, y + height, clamp(a, 0, 255) << 24 | clamp(r, 0, 255) << 16 | clamp(gr, 0, 255) << 8 | clamp(b, 0, 255));
            return;
        }
        int sx1 = clamp((int) Math.floor(u * image.getWidth() / texWidth), 0, image.getWidth() - 1);
        int sy1 = clamp((int) Math.floor(v * image.getHeight() / texHeight), 0, image.getHeight() - 1);
        int sx2 = clamp((int) Math.ceil((u + uWidth) * image.getWidth() / texWidth), sx1 + 1, image.getWidth());
        int sy2 = clamp((int) Math.ceil((v + vHeight) * image.getHeight() / texHeight), sy1 + 1, image.getHeight());
        BufferedImage region = image.getSubimage(sx1, sy1, sx2 - sx1, sy2 - sy1);
        if (shaderColor[0] != 1f || shaderColor[1] != 1f || shaderColor[2] != 1f || shaderColor[3] != 1f) {
            BufferedImage copy = new BufferedImage(region.getWidth(), region.getHeight(), BufferedImage.TYPE_INT_ARGB);
            copy.createGraphics().drawImage(region, 0, 0, null);
            region = new RescaleOp(shaderColor.clone(), new float[4], null).filter(copy, null);
        }
        transform();
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(region, x, y, x + width, y + height, 0, 0, region.getWidth(), region.getHeight(), null);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** As in the game, a texture that cannot be read draws as the magenta and black checker. */
    private BufferedImage load(ResourceLocation texture) {
        BufferedImage image = null;
        try (InputStream in = minecraft.m_91098_().m_215595_(texture)) {
            image = ImageIO.read(in);
        } catch (Exception e) {
            LOGGER.warn("Failed to load texture: {} ({})", texture, e.toString());
        }
        if (image == null) {
            image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, 0xFFF800F8);
            image.setRGB(1, 1, 0xFFF800F8);
            image.setRGB(1, 0, 0xFF000000);
            image.setRGB(0, 1, 0xFF000000);
        }
        BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.createGraphics().drawImage(image, 0, 0, null);
        int[] pixels = argb.getRGB(0, 0, argb.getWidth(), argb.getHeight(), null, 0, argb.getWidth());
        if (java.util.Arrays.stream(pixels).allMatch(p -> p == pixels[0])) UNIFORM.put(argb, pixels[0]);
        return argb;
    }
}
