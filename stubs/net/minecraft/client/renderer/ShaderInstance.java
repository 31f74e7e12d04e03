// Stand-in for the host (Minecraft 1.20.1): a GL shader program; the Java2D stand-in has none.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
