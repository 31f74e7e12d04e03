/*
 * Registers the boombox item through a DeferredRegister and, as a MOD-bus subscriber, adds it to
 * one creative tab.
 */
package net.dorvavan.funkinatfriday.registry;

import net.dorvavan.funkinatfriday.item.BoomboxItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "funkinatfriday", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FafItems {
    private FafItems() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "funkinatfriday");

    /**
     * The supplier runs only when the registry fires, creating a BoomboxItem with m_41487_(1) in
     * its properties.
     */
    public static final RegistryObject<Item> BOOMBOX =
            ITEMS.register("boombox", () -> new BoomboxItem(new Item.Properties().m_41487_(1)));

    /**
     * Must receive the mod event bus, or BOOMBOX is never filled.
     */
    public static void register(IEventBus bus) { ITEMS.register(bus); }

    @SubscribeEvent
    public static void addToTabs(BuildCreativeModeTabContentsEvent e) {
        // Only the tab whose key equals CreativeModeTabs.f_256869_ gets the item.
        if (e.getTabKey() == CreativeModeTabs.f_256869_) {
            e.m_246326_(BOOMBOX.get());
        }
    }
}
