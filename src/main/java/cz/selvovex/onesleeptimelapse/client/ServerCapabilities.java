/*
 * Records, for the client, whether the connected server has this mod's network channel. The value
 * is set at login, and ClientRainSkipBypass reads it to decide whether to send its own consent
 * command.
 */
package cz.selvovex.onesleeptimelapse.client;

import cz.selvovex.onesleeptimelapse.OneSleepNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "onesleeptimelapse", bus = EventBusSubscriber.Bus.GAME)
public final class ServerCapabilities {
    private ServerCapabilities() {}
    /**
     * Starts as true, so until a login sets it, the server is assumed to have the mod and the
     * rain-skip bypass stays inactive.
     */
    private static volatile boolean hasOneSleep = true;
    public static void setHasOneSleep(boolean value) { hasOneSleep = value; }

    /** On login, whether the server has this mod's channel. */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn e) {
        // The start payload's type stands for the whole mod; since registration is optional, a
        // server without the mod yields false here.
        setHasOneSleep(Minecraft.getInstance().getConnection().hasChannel(OneSleepNetwork.StartTimelapsePayload.TYPE));
    }

    public static boolean hasOneSleep() {
        // With no connection this reports true, which also makes the rain-skip bypass return
        // early.
        if (Minecraft.getInstance() == null || Minecraft.getInstance().getConnection() == null) {
            return true;
        }
        return hasOneSleep;
    }
}
