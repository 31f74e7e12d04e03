// Stand-in for the host (Minecraft 1.20.1): something on a screen that takes input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** mouseClicked */
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }
}
