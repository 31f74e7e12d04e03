/*
 * Client-side Forge-bus subscriber that registers a fafbot client command. The command flips the
 * bot autoplay flag held by FunkinScreen and reports the resulting ON or OFF state through a chat
 * Component.
 */
package net.dorvavan.funkinatfriday.client;

import net.dorvavan.funkinatfriday.FunkinAtFriday;
import net.dorvavan.funkinatfriday.client.screen.FunkinScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = FunkinAtFriday.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FafClientEvents {
    private FafClientEvents() {}

    @SubscribeEvent
    public static void onClientCommands(RegisterClientCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("fafbot").executes(ctx -> {
            boolean on = FunkinScreen.toggleBotPlay();
            Minecraft.m_91087_().f_91074_.m_5661_(
                    Component.m_237113_("Funkin bot autoplay: " + (on ? "ON" : "OFF")), true);
            // Brigadier takes the returned value as the command's result count; 1 marks one
            // successful run.
            return 1;
        }));
    }
}
