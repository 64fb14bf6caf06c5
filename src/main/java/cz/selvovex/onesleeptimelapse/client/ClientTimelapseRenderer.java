package cz.selvovex.onesleeptimelapse.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Client-only visual timelapse. Each rendered frame overrides the client level's day time, and the
 * frame post handler puts the real value back.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "onesleeptimelapse", bus = EventBusSubscriber.Bus.GAME)
public final class ClientTimelapseRenderer {

    // ---- Phases ----
    private enum Phase {
        /**
         * CINEMATIC runs until the duration ends or a stop arrives. WAIT_SERVER lasts until server
         * time stays near target for 2 ticks or 3 s pass. HOLD_SERVER shows server time for 2
         * frames, then OFF.
         */
        OFF, CINEMATIC, WAIT_SERVER, HOLD_SERVER
    }

    private static Phase phase = Phase.OFF;

    // ---- Cinematic params ----
    private static int startTime, targetTime; // 0..23999
    private static long durationNs; // total cinematic duration in ns
    private static long startAbs, targetAbs; // absolute day-time timeline
    private static long startNs; // cinematic start timestamp

    // ---- Server tracking ----
    private static volatile long serverAbs = 0L; // latest server time
    private static final int SERVER_TOL = 10; // ticks tolerance to consider “near” target
    private static final int SERVER_STABLE_TICKS_REQ = 2; // keep stable for 2 ticks
    private static int serverStableTicks = 0;

    // ---- Failsafe ----
    private static final long WAIT_FAILSAFE_NS = (long) 3e9; // 3s
    private static long waitStartNs = 0L;

    // ---- Hold step once before exiting ----
    private static int holdServerFramesLeft = 0;

    // ---- Frame-scoped capture/restore ----
    private static long frameOriginalAbs = Long.MIN_VALUE; // original clientLevel time at frame start

    // ---- Public API ----

    public static void startTimelapse(int durationTicks, int startTimeIn, int targetTimeIn) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        if (lvl == null)
            return;

        startTime = mod24000(startTimeIn);
        targetTime = mod24000(targetTimeIn);

        // Example: 100 ticks gives 5e9 ns. The product is computed in long, and the minimum of one
        // tick keeps the divisor above zero.
        durationNs = Math.max(50_000_000L, durationTicks * 50_000_000L); // tick=50ms

        // timeline maps current day boundary into [start..end] forward
        serverAbs = lvl.getDayTime();
        long base = (serverAbs / 24000L) * 24000L;
        startAbs = base + startTime;
        // Start never lies behind the current client time.
        if (startAbs < serverAbs)
            startAbs += 24000L;
        targetAbs = base + targetTime;
        // Target is always strictly after start. Example: day time 30000, start 12000, target 0
        // gives startAbs 36000 and targetAbs 48000.
        while (targetAbs <= startAbs)
            targetAbs += 24000L;

        startNs = System.nanoTime();
        serverStableTicks = 0;
        holdServerFramesLeft = 0;
        phase = Phase.CINEMATIC;
    }

    /**
     * A stop during the cinematic moves to waiting early. A stop while already waiting or holding
     * changes nothing.
     */
    public static void stopTimelapse() {
        if (phase == Phase.CINEMATIC) {
            phase = Phase.WAIT_SERVER;
            waitStartNs = System.nanoTime();
        } else if (phase != Phase.WAIT_SERVER && phase != Phase.HOLD_SERVER) {
            phase = Phase.OFF;
        }
    }

    // ---- Client ticks: track authoritative server time ----
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        if (phase == Phase.OFF)
            return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        if (lvl == null)
            return;

        long now = lvl.getDayTime();
        serverAbs = now;

        if (phase == Phase.WAIT_SERVER) {
            if (isServerNearTarget(now)) {
                // Needs consecutive near ticks; a single miss resets the count.
                if (++serverStableTicks >= SERVER_STABLE_TICKS_REQ) {
                    holdServerFramesLeft = 2; // render a couple frames at server time
                    phase = Phase.HOLD_SERVER;
                }
            } else {
                serverStableTicks = 0;
            }

            // Leaves waiting after 3 s even if server time never reaches the target.
            if (System.nanoTime() - waitStartNs >= WAIT_FAILSAFE_NS) {
                holdServerFramesLeft = 2;
                phase = Phase.HOLD_SERVER;
            }
        }
    }

    // ---- Frame pre: set visual time in ALL phases and capture original ----
    @SubscribeEvent
    public static void onFramePre(RenderFrameEvent.Pre e) {
        if (phase == Phase.OFF)
            return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        if (lvl == null)
            return;

        // Capture the original (server) client time for this frame
        frameOriginalAbs = lvl.getDayTime();

        switch (phase) {
            case CINEMATIC -> {
                double t = (double) (System.nanoTime() - startNs) / (double) durationNs;
                long visualAbs;
                if (t >= 1.0) {
                    visualAbs = targetAbs;
                    // This frame still shows the target; the wait timer starts here.
                    phase = Phase.WAIT_SERVER;
                    waitStartNs = System.nanoTime();
                } else {
                    double eased = easeOutCubic(t);
                    visualAbs = startAbs + (long) Math.floor((targetAbs - startAbs) * eased);
                }
                lvl.setDayTime(visualAbs);
            }
            case WAIT_SERVER -> {
                // Keep showing the target while we wait for authoritative confirmation
                lvl.setDayTime(targetAbs);
            }
            case HOLD_SERVER -> {
                // Render a couple frames at authoritative time, then retire
                lvl.setDayTime(serverAbs);

                // Each frame uses one hold step. The frame that reaches zero still shows server
                // time, then the phase turns OFF.
                if (holdServerFramesLeft > 0) {
                    holdServerFramesLeft--;
                    if (holdServerFramesLeft == 0) {
                        phase = Phase.OFF;
                    }
                }
            }
        }
    }

    // ---- Frame post: restore the original day time ----
    @SubscribeEvent
    public static void onFramePost(RenderFrameEvent.Post e) {
        // Long.MIN_VALUE is the marker for nothing captured this frame.
        if (frameOriginalAbs == Long.MIN_VALUE)
            return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        if (lvl == null)
            return;

        lvl.setDayTime(frameOriginalAbs);
        frameOriginalAbs = Long.MIN_VALUE;
    }

    // ---- Helpers ----

    private static boolean isServerNearTarget(long serverAbsNow) {
        // Wraps any absolute time, including negative values, into 0..23999.
        int mod = (int) ((serverAbsNow % 24000L + 24000L) % 24000L);
        int diff = Math.abs(mod - targetTime);
        // Circular distance: 23995 against target 5 gives 10, which is within tolerance.
        diff = Math.min(diff, 24000 - diff);
        return diff <= SERVER_TOL;
    }

    private static int mod24000(int x) {
        int m = x % 24000;
        // Java % keeps the sign, so -100 becomes 23900.
        return m < 0 ? m + 24000 : m;
    }

    private static double easeOutCubic(double x) {
        double inv = 1.0 - x;
        return 1.0 - inv * inv * inv;
    }
}
