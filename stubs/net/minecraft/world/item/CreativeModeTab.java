// Stand-in for the host (Minecraft 1.20.1): a creative inventory tab and the items put in it.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

public class CreativeModeTab {
    private final String name;
    private final List<ItemStack> items = new ArrayList<>();

    public CreativeModeTab(String name) { this.name = name; }

    public String getName() { return name; }
    public List<ItemStack> getItems() { return items; }
}
