// Stand-in for the host (Minecraft 1.20.1's GL state). The stand-in draws with Java2D, so blend,
// logic-op, colour-mask, depth, cull and shader state change nothing here.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    public static void enableBlend() {}
    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {}
    public static void defaultBlendFunc() {}
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {}
    public static void enableColorLogicOp() {}
    public static void disableColorLogicOp() {}
    public static void logicOp(GlStateManager.LogicOp op) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void enableCull() {}
    public static void disableCull() {}
}
