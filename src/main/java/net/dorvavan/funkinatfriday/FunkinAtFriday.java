/*
 * Mod entry point whose constructor wires the mod together at load time. It registers the sound
 * and item registries on the mod event bus, sets up networking, subscribes this instance to the
 * Forge event bus and logs that loading finished.
 */
package net.dorvavan.funkinatfriday;

import com.mojang.logging.LogUtils;

import net.dorvavan.funkinatfriday.network.FafNetwork;
import net.dorvavan.funkinatfriday.registry.FafItems;
import net.dorvavan.funkinatfriday.registry.FafSounds;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(FunkinAtFriday.MOD_ID)
public class FunkinAtFriday {
    public static final String MOD_ID = "funkinatfriday";
    private static final Logger LOGGER = LogUtils.getLogger();

    public FunkinAtFriday() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        FafSounds.register(modBus);
        FafItems.register(modBus);
        FafNetwork.register();
        MinecraftForge.EVENT_BUS.register(this);
        LOGGER.info("Funkin at Friday ({}) loaded.", MOD_ID);
    }
}
