/*
 * Carries a finished run from client to server, where it is bounded and handed to
 * FunkinApi.fireSongComplete on the main thread.
 */
package net.dorvavan.funkinatfriday.network;

import java.util.function.Supplier;

import net.dorvavan.funkinatfriday.api.FunkinApi;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

public class C2SRunCompletePacket {
    private final ResourceLocation song;
    private final int difficulty;   // 0..2
    private final float accuracy;   // 0.0..1.0

    public C2SRunCompletePacket(ResourceLocation song, int difficulty, float accuracy) {
        this.song = song;
        this.difficulty = difficulty;
        this.accuracy = accuracy;
    }

    /**
     * This write order is the wire format; decode must read song, difficulty, accuracy in exactly
     * this sequence.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(song);
        buf.m_130130_(difficulty);
        buf.writeFloat(accuracy);
    }

    public static C2SRunCompletePacket decode(FriendlyByteBuf buf) {
        return new C2SRunCompletePacket(buf.m_130281_(), buf.m_130242_(), buf.readFloat());
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        // The queued work runs later on the main thread, after this method has already returned
        // true.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // A packet with no sending player is dropped; otherwise difficulty passes through
            // Mth.m_14045_ with 0 and 2, and accuracy through Mth.m_14036_ with 0f and 1f.
            if (sp == null) return;
            // Call into API (server-side)
            FunkinApi.fireSongComplete(sp, song, Mth.m_14045_(difficulty,0,2), Mth.m_14036_(accuracy, 0f, 1f));
        });
        ctx.get().setPacketHandled(true);
        return true;
    }
}
