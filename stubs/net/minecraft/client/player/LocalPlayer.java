// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the player at this client.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    /**
     * Minecraft's constructor takes no name, unlike this one.
     */
    public LocalPlayer(ClientLevel level, String name, ClientPacketListener connection) {
        super(level, name);
        this.connection = connection;
    }
}
