// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads to players.
package net.neoforged.neoforge.network;

import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Takes one payload, not the real varargs.
     */
    public static void sendToAllPlayers(CustomPacketPayload payload) {
        Main.server().getPlayerList().getPlayers().forEach(p -> p.connection.send(payload));
    }
}
