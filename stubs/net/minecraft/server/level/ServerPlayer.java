// Stand-in for the host (Minecraft 1.20.1): the player as the (integrated) server sees it.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private final String name;

    public ServerPlayer(Level level, String name) {
        super(level);
        this.name = name;
    }

    public String getScoreboardName() { return name; }
}
