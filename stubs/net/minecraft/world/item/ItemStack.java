// Stand-in for the host (Minecraft 1.20.1): a stack of one item.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final Item item;

    public ItemStack(ItemLike item) {
        this.item = item == null ? null : item.m_5456_();
    }

    /**
     * Null for an empty stack; Minecraft returns air.
     */
    public Item getItem() { return item; }
    public boolean isEmpty() { return item == null; }

    public Component getHoverName() {
        return Component.m_237115_(item.getDescriptionId());
    }
}
