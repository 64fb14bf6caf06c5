// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel: the client's copy of the world.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Map;

public class ClientLevel extends Level {
    public ClientLevel(Map<BlockPos, BlockState> blocks) {
        super(true, blocks);
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /** What the server's time and weather packets carry: the client follows the server's level. */
    public void follow(Level server) {
        dayTime = server.getDayTime();
        gameTime = server.getGameTime();
        raining = server.isRaining();
        thundering = server.isThundering();
    }
}
