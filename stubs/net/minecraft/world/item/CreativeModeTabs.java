// Stand-in for the host (Minecraft 1.20.1): the vanilla creative tabs, keyed by ResourceKey and
// compared by identity.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    /**
     * Minecraft keeps creative tabs in its creative tab registry, not in a public map like this
     * one, which this stub fills as each key is made.
     */
    public static final Map<ResourceKey<CreativeModeTab>, CreativeModeTab> TABS = new LinkedHashMap<>();

    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = tab("building_blocks", "Building Blocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = tab("natural_blocks", "Natural Blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = tab("functional_blocks", "Functional Blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = tab("redstone_blocks", "Redstone Blocks");
    /** TOOLS_AND_UTILITIES */
    public static final ResourceKey<CreativeModeTab> f_256869_ = tab("tools_and_utilities", "Tools & Utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = tab("combat", "Combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = tab("food_and_drinks", "Food & Drinks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = tab("ingredients", "Ingredients");

    private static ResourceKey<CreativeModeTab> tab(String path, String name) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(new ResourceLocation("creative_mode_tab"),
                new ResourceLocation(path));
        TABS.put(key, new CreativeModeTab(name));
        return key;
    }
}
