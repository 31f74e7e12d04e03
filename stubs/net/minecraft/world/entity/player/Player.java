// Stand-in for the host (Minecraft 1.20.1): a player, with what it holds in its main hand.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player {
    private final Level level;
    private ItemStack mainHand = ItemStack.EMPTY;

    protected Player(Level level) {
        this.level = level;
    }

    public Level level() { return level; }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) { return mainHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { mainHand = stack; }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean actionBar) {
    }
}
