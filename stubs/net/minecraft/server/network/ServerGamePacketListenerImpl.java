// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerGamePacketListenerImpl: the server's end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final boolean local;
    private Component subtitle = Component.literal("");

    public ServerGamePacketListenerImpl(ServerPlayer player, boolean local) {
        this.player = player;
        this.local = local;
    }

    /** The client keeps the subtitle and shows it with the next title. */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetSubtitleTextPacket p) {
            subtitle = p.text();
        } else if (packet instanceof ClientboundSetTitleTextPacket p) {
            String sub = subtitle.getString();
            Main.show(player.getScoreboardName(), "title: " + p.text() + (sub.isEmpty() ? "" : " / " + sub));
        }
    }

    /** Encoded for every player; only the local player has a client here to decode and handle it. */
    public void send(CustomPacketPayload payload) {
        PayloadRegistrar.deliver(payload, local);
    }
}
