// Stand-in for the host (Minecraft 1.20.1's GL state enums).
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor { SRC_ALPHA, ONE }
    public enum DestFactor { ONE, ONE_MINUS_SRC_ALPHA }
    public enum LogicOp { INVERT }
}
