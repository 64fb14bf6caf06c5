// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: payload types with codec and handler.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> PAYLOADS = new LinkedHashMap<>();
    private final boolean optional;

    public PayloadRegistrar(boolean optional) {
        this.optional = optional;
    }

    /** A peer that lacks the payloads registered from here on may still connect. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PAYLOADS.put(type, new Registration<>(codec, handler, optional));
        return this;
    }

    /** The registered types; without the optional ones, those a peer must have. */
    public static Set<CustomPacketPayload.Type<?>> channels(boolean withOptional) {
        return PAYLOADS.entrySet().stream().filter(e -> withOptional || !e.getValue().optional())
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /** Encodes the payload; for a client here, decodes it and hands it to the registered handler. */
    public static void deliver(CustomPacketPayload payload, boolean toClient) {
        Registration<?> registration = PAYLOADS.get(payload.type());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        registration.deliver(payload, toClient);
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, boolean optional) {
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, boolean toClient) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            codec.encode(buf, (T) payload);
            if (!toClient) return;
            T decoded = codec.decode(buf);
            if (buf.readableBytes() != 0) throw new IllegalStateException("Payload " + payload.type().id() + " left bytes unread");
            handler.handle(decoded, () -> PacketFlow.CLIENTBOUND);
        }
    }
}
