// Stand-in for the host (Minecraft 1.20.1): the client singleton, with its window, resources,
// sounds, player, open screen and the integrated server.
package net.minecraft.client;

import java.util.function.Consumer;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static Minecraft instance;
    /** player */
    public final LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    private final Window window;
    private final MultiPackResourceManager resourceManager;
    private final SoundManager soundManager;
    private final IntegratedServer server = new IntegratedServer();
    private final Consumer<String> feed;

    public Minecraft(Window window, MultiPackResourceManager resourceManager, Consumer<String> feed) {
        instance = this;
        this.window = window;
        this.resourceManager = resourceManager;
        this.feed = feed;
        this.soundManager = new SoundManager(resourceManager, feed);
        this.f_91074_ = new LocalPlayer(new Level(true), feed);
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }

    /** getWindow */
    public Window m_91268_() { return window; }

    /** getResourceManager */
    public ResourceManager m_91098_() { return resourceManager; }

    /** getSoundManager */
    public SoundManager m_91106_() { return soundManager; }

    public IntegratedServer getSingleplayerServer() { return server; }

    /** setScreen: the old screen is removed, then the new one initialised with the GUI-scaled size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        // Closing with null just leaves no screen and notes it in the feed; the game opens the
        // title or death screen instead when no world is loaded or the player is dead.
        if (screen == null) {
            feed.accept("[screen] closed");
            return;
        }
        screen.init(this, window.m_85445_(), window.m_85446_());
        feed.accept("[screen] " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
    }
}
