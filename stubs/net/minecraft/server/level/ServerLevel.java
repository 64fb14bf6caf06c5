// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: the server's world.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;
import java.util.Map;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final GameRules gameRules = new GameRules();

    public ServerLevel(MinecraftServer server, Map<BlockPos, BlockState> blocks) {
        super(false, blocks);
        this.server = server;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /**
     * Day time always advances here; Minecraft skips it when the doDaylightCycle rule is off.
     */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers();
    }

    public MinecraftServer getServer() {
        return server;
    }
}
