// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.PlayerList: the players online.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    /**
     * Minecraft also logs it on the server console; this doesn't.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        players.forEach(p -> p.displayClientMessage(message, overlay));
    }
}
