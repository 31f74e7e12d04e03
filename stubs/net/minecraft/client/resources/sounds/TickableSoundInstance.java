// Stand-in for the host (Minecraft 1.20.1): a sound the sound manager ticks while it plays.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    /** tick */
    void m_7788_();
}
