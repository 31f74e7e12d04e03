// Stand-in for the host (Minecraft 1.20.1's vertex formats).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { QUADS }
}
