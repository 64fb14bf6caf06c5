/*
 * Animates a server level's day time forward from its current value to a target time of day, over
 * a set duration. startForward computes the absolute start and end times, and it is ignored while
 * a run is active. tick must then be called once per server tick until it returns true. cancel or
 * finish stop a run early. An optional boss bar shows progress to the players present at the
 * start.
 */
package cz.selvovex.onesleeptimelapse;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

public class TimelapseController {

    private boolean running = false;
    private long startAbs; // absolute day time at start
    private long targetAbs; // absolute day time at end
    private int ticksTotal;
    private int ticksElapsed;
    private ServerBossEvent bossBar = null;

    public boolean isRunning() {
        return running;
    }

    public void startForward(ServerLevel level, int durationSeconds, int targetTimeOfDay, Component bossbarNameOrNull) {
        if (running)
            return;

        // Example: dayTime 30000 gives current 6000, base 24000 and startAbs 30000. A target of
        // 13000 gives delta 7000, so targetAbs is 37000. A target of 1000 gives -5000, normalised
        // to 19000, so targetAbs is 49000, the next morning.
        long dayTime = level.getDayTime();
        int current = (int) (dayTime % 24000L);

        // base day start so that "targetTimeOfDay" is on the same day as current
        long base = (dayTime / 24000L) * 24000L;
        startAbs = base + current;

        long tgt = base + (targetTimeOfDay % 24000);
        long delta = (tgt - startAbs) % 24000L;
        if (delta < 0)
            delta += 24000L;
        if (delta == 0)
            delta = 24000L; // already there, do a full loop

        targetAbs = startAbs + delta;

        // Sets a floor of 20 ticks, so zero or negative durations still take one second.
        ticksTotal = Math.max(20, durationSeconds * 20);
        ticksElapsed = 0;
        running = true;

        // Only players in the level at this moment are added; players who join later do not see
        // the bar.
        if (bossbarNameOrNull != null) {
            bossBar = new ServerBossEvent(
                    bossbarNameOrNull,
                    BossEvent.BossBarColor.BLUE,
                    BossEvent.BossBarOverlay.PROGRESS);
            bossBar.setVisible(true);
            for (ServerPlayer p : level.players())
                bossBar.addPlayer(p);
        } else {
            bossBar = null;
        }
    }

    /** Returns true if the animation is not running or this tick concluded it. */
    public boolean tick(ServerLevel level) {
        if (!running)
            return true;

        // The clamp keeps t within (0, 1], so the final tick lands exactly on targetAbs.
        ticksElapsed = Math.min(ticksTotal, ticksElapsed + 1);
        double t = (double) ticksElapsed / (double) ticksTotal;
        double eased = easeOutCubic(t);

        // Example: a delta of 7000 at t = 0.5 eases to 0.875, setting the day time to startAbs +
        // 6125.
        long visual = startAbs + (long) Math.floor((targetAbs - startAbs) * eased);
        level.setDayTime(visual);

        if (bossBar != null) {
            // The bar shows linear progress, while the day time follows the eased curve.
            bossBar.setProgress((float) t);
        }

        if (ticksElapsed >= ticksTotal) {
            running = false;
            if (bossBar != null)
                bossBar.setVisible(false);
            return true;
        }
        return false;
    }

    /**
     * The day time stays wherever the last tick left it, and players stay attached to the hidden
     * bar.
     */
    public void cancel(ServerLevel level, String reason) {
        running = false;
        if (bossBar != null)
            bossBar.setVisible(false);
    }

    public void finish(ServerLevel level, String msg) {
        running = false;
        if (bossBar != null)
            bossBar.setVisible(false);
    }

    /**
     * Maps 0 to 0 and 1 to 1, with most of the change early: f(0.5) = 0.875.
     */
    private static double easeOutCubic(double x) {
        double inv = 1.0 - x;
        return 1.0 - inv * inv * inv;
    }
}
