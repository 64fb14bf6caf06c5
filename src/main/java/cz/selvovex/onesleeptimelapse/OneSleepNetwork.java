/*
 * Registers two timelapse packets on the server and delivers them to the client's
 * ClientTimelapseRenderer. The start packet carries a duration and start and target times as three
 * varints. The stop packet is empty. The send methods broadcast to every connected player. The
 * client handlers queue the renderer calls onto the client main thread, and packets arriving at
 * the server side are ignored.
 */
package cz.selvovex.onesleeptimelapse;

import cz.selvovex.onesleeptimelapse.client.ClientTimelapseRenderer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "onesleeptimelapse", bus = EventBusSubscriber.Bus.MOD)
public class OneSleepNetwork {

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string, so change it whenever a payload layout
        // changes. Optional, so that a server without this mod can be joined (ClientRainSkipBypass).
        final PayloadRegistrar r = event.registrar("1").optional();
        // Declared bidirectional, but the second handler, which runs on the server, is an empty
        // lambda, so only client-bound packets have any effect.
        r.playBidirectional(
                StartTimelapsePayload.TYPE,
                StartTimelapsePayload.STREAM_CODEC,
                new DirectionalPayloadHandler<>(ClientHandlers::onStart, (p, c) -> {
                })
        );
        r.playBidirectional(
                StopTimelapsePayload.TYPE,
                StopTimelapsePayload.STREAM_CODEC,
                new DirectionalPayloadHandler<>(ClientHandlers::onStop, (p, c) -> {
                })
        );
    }

    /**
     * Goes to all players at once; the receiver converts durationTicks at 50 ms per tick and
     * reduces both times modulo 24000.
     */
    public static void sendStartToAll(int durationTicks, int startTime, int targetTime) {
        PacketDistributor.sendToAllPlayers(new StartTimelapsePayload(durationTicks, startTime, targetTime));
    }

    public static void sendStopToAll() {
        PacketDistributor.sendToAllPlayers(new StopTimelapsePayload());
    }

    public record StartTimelapsePayload(int durationTicks, int startTime, int targetTime)
            implements CustomPacketPayload {
        public static final Type<StartTimelapsePayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("onesleeptimelapse", "start_timelapse"));

        /**
         * The encoder and decoder must keep the same field order (durationTicks, startTime,
         * targetTime); changing one side alone would shift the values into the wrong fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartTimelapsePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.durationTicks);
                    buf.writeVarInt(p.startTime);
                    buf.writeVarInt(p.targetTime);
                },
                buf -> new StartTimelapsePayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record StopTimelapsePayload() implements CustomPacketPayload {
        public static final Type<StopTimelapsePayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("onesleeptimelapse", "stop_timelapse"));

        /**
         * Nothing is written, because the packet's type id alone carries the meaning.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StopTimelapsePayload> STREAM_CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                        },
                        buf -> new StopTimelapsePayload()
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static final class ClientHandlers {
        /**
         * enqueueWork runs the renderer call on the client main thread, where the renderer's
         * static state is also read by the tick and frame events.
         */
        public static void onStart(StartTimelapsePayload p, IPayloadContext ctx) {
            ctx.enqueueWork(() ->
                    ClientTimelapseRenderer.startTimelapse(p.durationTicks(), p.startTime(), p.targetTime()));
        }

        public static void onStop(StopTimelapsePayload p, IPayloadContext ctx) {
            ctx.enqueueWork(ClientTimelapseRenderer::stopTimelapse);
        }
    }
}
