/*
 * Holds the mod's one SimpleChannel, registers its single client-to-server message, and sends
 * finished runs through it.
 */
package net.dorvavan.funkinatfriday.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FafNetwork {

    private FafNetwork() {}

    public static final String PROTOCOL_VERSION = "1";
    /**
     * Both sides accept only an exactly equal version string, so changing PROTOCOL_VERSION cuts
     * off peers still on the old one.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("funkinatfriday", "main"))
            .networkProtocolVersion(() -> PROTOCOL_VERSION)
            .clientAcceptedVersions(version -> PROTOCOL_VERSION.equals(version))
            .serverAcceptedVersions(version -> PROTOCOL_VERSION.equals(version))
            .simpleChannel();

    public static void register() {
        // Ids count up from 0 in call order, so both sides must register identically and new
        // messages go last.
        int id = 0;
        CHANNEL.messageBuilder(C2SRunCompletePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SRunCompletePacket::encode)
                .decoder(C2SRunCompletePacket::decode)
                .consumerMainThread(C2SRunCompletePacket::handle)
                .add();
    }

    /**
     * Needs register to have run first.
     */
    public static void sendRunComplete(ResourceLocation song, int difficulty, float accuracy) {
        CHANNEL.sendToServer(new C2SRunCompletePacket(song, difficulty, accuracy));
    }
}
