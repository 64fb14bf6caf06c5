// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player: a named player in a level.
package net.minecraft.world.entity.player;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Level level;

    protected Player(Level level, String name) {
        this.level = level;
        this.name = name;
    }

    /**
     * Always the offline-mode UUID made from the name; Minecraft takes it from the game profile.
     */
    public UUID getUUID() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getScoreboardName() {
        return name;
    }

    public Level level() {
        return level;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        Main.show(name, (actionBar ? "actionbar: " : "chat: ") + message);
    }
}
