// Stand-in for the host (Minecraft 1.20.1): text formatting codes.
package net.minecraft;

public enum ChatFormatting {
    GRAY
}
