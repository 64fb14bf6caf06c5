/*
 * Holds static settings for the vanilla sleeping-percentage mode. When that mode is on, it writes
 * the stored percentage into every level's playersSleepingPercentage game rule after the server
 * starts. onServerStarted is an instance method, so the event only reaches it through a registered
 * instance.
 */
package cz.selvovex.onesleeptimelapse;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public class VanillaGameruleApplier {

    private static boolean vanillaMode = false;

    private static int percent = 0;

    public static boolean isVanillaMode() {
        return vanillaMode;
    }

    public static void setVanillaMode(boolean enable) {
        vanillaMode = enable;
    }

    public static int getPercent() {
        return percent;
    }

    public static void setPercent(int p) {
        // The range is 0 to 101; setting the value here does not touch any level until
        // applyToAllLevels runs.
        percent = Math.max(0, Math.min(101, p));
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent e) {
        if (!vanillaMode)
            return;
        applyToAllLevels(e.getServer());
    }

    public static void applyToAllLevels(MinecraftServer server) {
        for (ServerLevel lvl : server.getAllLevels()) {
            // Each dimension has its own rules, so the value is set in every level separately.
            lvl.getGameRules().getRule(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE).set(percent, server);
        }
    }
}
