// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.PacketFlow: which way a packet goes.
package net.minecraft.network.protocol;

public enum PacketFlow {
    CLIENTBOUND, SERVERBOUND
}
