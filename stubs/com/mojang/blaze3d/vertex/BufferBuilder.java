// Stand-in for the host (Minecraft 1.20.1's immediate-mode buffer). Raw GL quads are only used
// for the colour-inverting flash, a logic-op effect the Java2D stand-in does not draw; vertices
// are taken and dropped.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {}

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }

    @Override
    public void m_5752_() {}
}
