// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer: a player as the server holds it.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

import java.util.LinkedHashSet;
import java.util.Set;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    final Set<ServerBossEvent> bossEvents = new LinkedHashSet<>();
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, String name, boolean local) {
        super(level, name);
        this.connection = new ServerGamePacketListenerImpl(this, local);
        this.permissionLevel = local ? 4 : 0;
    }

    /**
     * Sleeps with no checks; Minecraft first checks the time, distance, nearby monsters and more.
     */
    public void startSleepInBed(BlockPos pos) {
        startSleeping(pos);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(((ServerLevel) level()).getServer(), this, permissionLevel, getScoreboardName());
    }

    /** For the stand-in game's status line: the boss bars this player sees. */
    public String describeBossBars() {
        return bossEvents.stream().map(ServerBossEvent::describe).filter(d -> d != null).toList().toString();
    }
}
