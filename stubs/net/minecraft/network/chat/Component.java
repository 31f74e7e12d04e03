// Stand-in for the host (Minecraft 1.20.1): chat and screen text.
package net.minecraft.network.chat;

public interface Component {
    /** The text as the player reads it, translations resolved. */
    String getString();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, false);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key, true);
    }
}
