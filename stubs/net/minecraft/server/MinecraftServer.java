// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: the integrated server with one overworld.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;
import java.util.Map;

public class MinecraftServer {
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Map<BlockPos, BlockState> blocks) {
        overworld = new ServerLevel(this, blocks);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return Level.OVERWORLD.equals(key) ? overworld : null;
    }

    /**
     * Only the overworld exists here; Minecraft's server also holds the nether and the end.
     */
    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, "Server");
    }
}
