// Stand-in for the host (Minecraft 1.20.1): the game renderer's shader getters.
package net.minecraft.client.renderer;

public class GameRenderer {
    /** getPositionColorShader: no GL shaders exist in the Java2D stand-in. */
    public static ShaderInstance m_172811_() {
        return null;
    }
}
