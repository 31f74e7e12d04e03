// Stand-in for the host (Forge 47): what a message handler is given on the receiving side.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final IntegratedServer server;
        private boolean packetHandled;

        public Context(ServerPlayer sender, IntegratedServer server) {
            this.sender = sender;
            this.server = server;
        }

        /** Runs the work on the server thread. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return server.submit(work);
        }

        public ServerPlayer getSender() { return sender; }

        public void setPacketHandled(boolean handled) { this.packetHandled = handled; }

        public boolean getPacketHandled() { return packetHandled; }
    }
}
