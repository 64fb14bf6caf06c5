// Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSourceStack: who runs a command (a player or the console).
package net.minecraft.commands;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, String textName) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerLevel getLevel() {
        return player != null ? (ServerLevel) player.level() : server.getLevel(Level.OVERWORLD);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    /**
     * allowLogging is ignored here; Minecraft also echoes the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Main.show(textName, (player != null ? "chat: " : "") + message.get());
    }

    public void sendFailure(Component message) {
        Main.show(textName, "error: " + message);
    }
}
