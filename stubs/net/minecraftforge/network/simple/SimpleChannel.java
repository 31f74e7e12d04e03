// Stand-in for the host (Forge 47): a message channel. Both ends run in this process: a message
// sent to the server is encoded into a real netty buffer, then decoded and handled on the
// integrated server's thread, as it would be after crossing the connection.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.logging.LogUtils;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.slf4j.Logger;

public class SimpleChannel {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final List<MessageBuilder<?>> messages = new ArrayList<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version,
                         Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the game's main (here: the server) thread; the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> {
                handler.accept(message, context);
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.messages.removeIf(m -> m.id == id || m.type == type);
            channel.messages.add(this);
        }
    }

    /** Both ends of this process run the same mod, so each must accept the other's version. */
    private boolean versionsAccepted() {
        // The channel's own version is tested against both predicates on every send; Forge
        // compares the two sides' versions once, when the connection is made.
        String v = version.get();
        return clientAccepted.test(v) && serverAccepted.test(v);
    }

    public <M> void sendToServer(M message) {
        MessageBuilder<?> found = messages.stream().filter(m -> m.type == message.getClass()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name));
        if (found.direction != NetworkDirection.PLAY_TO_SERVER || !versionsAccepted()) {
            LOGGER.warn("Channel {} cannot carry {} to the server", name, message.getClass().getSimpleName());
            return;
        }
        @SuppressWarnings("unchecked")
        MessageBuilder<M> builder = (MessageBuilder<M>) found;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(builder.id);
        builder.encoder.accept(message, buf);
        // Messages reach only the integrated server in this process; Forge sends them over the
        // client's connection to whichever server it joined.
        IntegratedServer server = Minecraft.m_91087_().getSingleplayerServer();
        server.submit(() -> receive(buf, server));
    }

    private void receive(FriendlyByteBuf buf, IntegratedServer server) {
        int id = buf.m_130242_();
        for (MessageBuilder<?> builder : messages) {
            if (builder.id == id) {
                deliver(builder, buf, server);
                return;
            }
        }
        LOGGER.warn("Unknown message id {} on channel {}", id, name);
    }

    private static <M> void deliver(MessageBuilder<M> builder, FriendlyByteBuf buf, IntegratedServer server) {
        M message = builder.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(server.player(), server);
        builder.consumer.accept(message, () -> context);
    }
}
