// Stand-in for the host (Minecraft 1.20.1): something the narrator can read; no narrator here.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
