// Stand-in for the host (Minecraft 1.20.1): who runs a command; on the client, the local player.
package net.minecraft.commands;

public class CommandSourceStack {
}
