// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerBossEvent: a boss bar shown to its players.
package net.minecraft.server.level;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

import java.util.LinkedHashSet;
import java.util.Set;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        players.forEach(this::announce);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) announce(player);
        player.bossEvents.add(this);
    }

    private void announce(ServerPlayer player) {
        Main.show(player.getScoreboardName(), "bossbar " + (visible ? "shown: " : "hidden: ") + name
                + (visible ? " (" + color.name().toLowerCase() + ")" : ""));
    }

    /** For the stand-in game's status line: name and progress while shown, else null. */
    public String describe() {
        return visible ? name + " " + Math.round(progress * 100) + "%" : null;
    }
}
