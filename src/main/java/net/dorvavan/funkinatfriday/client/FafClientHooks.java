package net.dorvavan.funkinatfriday.client;

import net.dorvavan.funkinatfriday.client.screen.SongSelectScreen;
import net.minecraft.client.Minecraft;

/**
 * Client-only entry point that opens the song selection screen.
 */
public final class FafClientHooks {
    private FafClientHooks() {}

    /**
     * Builds a new SongSelectScreen on every call; no earlier instance is reused.
     */
    public static void openSongSelect() {
        Minecraft.m_91087_().m_91152_(new SongSelectScreen());
    }
}
