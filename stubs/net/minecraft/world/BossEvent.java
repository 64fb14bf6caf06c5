// Stand-in for Minecraft 1.21.1's net.minecraft.world.BossEvent: a boss bar's name, colour and progress.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected float progress = 1.0f;
    protected final BossBarColor color;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Minecraft has seven colours; only two exist here.
     */
    public enum BossBarColor { BLUE, YELLOW }

    public enum BossBarOverlay { PROGRESS }
}
