package cz.selvovex.onesleeptimelapse.client;

import net.minecraft.client.Minecraft;

public final class ServerCapabilities {
    private ServerCapabilities() {}
    /**
     * Treated as present until something sets it false.
     */
    private static volatile boolean HAS_ONESLEEP = true;
    public static void setHasOneSleep(boolean value) { HAS_ONESLEEP = value; }
    public static boolean hasOneSleep() {
        // Reports true when there is no connection, which keeps the client-side rain-skip path
        // inactive.
        if (Minecraft.getInstance() == null || Minecraft.getInstance().getConnection() == null) {
            return true;
        }
        return HAS_ONESLEEP;
    }
}
