// Stand-in for the host (Minecraft 1.20.1): the player on this client; messages shown to it are
// reported as the player would read them.
package net.minecraft.client.player;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    private final Consumer<String> feed;

    public LocalPlayer(Level level, Consumer<String> feed) {
        super(level);
        this.feed = feed;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        feed.accept((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}
