// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.DirectionalPayloadHandler: one handler a direction.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;

public record DirectionalPayloadHandler<T>(IPayloadHandler<T> clientSide, IPayloadHandler<T> serverSide) implements IPayloadHandler<T> {
    @Override
    public void handle(T payload, IPayloadContext context) {
        (context.flow() == PacketFlow.CLIENTBOUND ? clientSide : serverSide).handle(payload, context);
    }
}
