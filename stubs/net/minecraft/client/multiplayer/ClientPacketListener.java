// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import java.util.Set;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;
    private final Set<CustomPacketPayload.Type<?>> serverChannels;

    public ClientPacketListener(ServerPlayer serverPlayer, Set<CustomPacketPayload.Type<?>> serverChannels) {
        this.serverPlayer = serverPlayer;
        this.serverChannels = serverChannels;
    }

    /** The command runs on the server as this client's player. */
    public void sendCommand(String command) {
        Main.command(serverPlayer.createCommandSourceStack(), command);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return serverChannels.contains(type);
    }
}
