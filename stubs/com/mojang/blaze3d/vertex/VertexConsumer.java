// Stand-in for the host (Minecraft 1.20.1's vertex pipeline).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** vertex(pose, x, y, z) */
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);

    /** color(r, g, b, a) */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** endVertex */
    void m_5752_();
}
