package cz.selvovex.onesleeptimelapse.client;

import cz.selvovex.onesleeptimelapse.OneSleepConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "onesleeptimelapse", bus = EventBusSubscriber.Bus.GAME)
public final class ClientRainSkipBypass {
    private ClientRainSkipBypass() {}

    /**
     * Starts far in the past so the first click is never throttled.
     */
    private static long lastSentTick = -1000L;

    @SubscribeEvent
    public static void onRightClickBed(PlayerInteractEvent.RightClickBlock e) {
        if (!OneSleepConfig.allowRainSkip) return;

        if (!e.getLevel().isClientSide()) return; // client only

        Level level = e.getLevel();
        BlockState state = level.getBlockState(e.getPos());
        if (!(state.getBlock() instanceof BedBlock)) return; // only beds

        // Only act during daytime rain without thunder
        long dayTime = level.getDayTime();
        int dayTicks = (int)(dayTime % 24000L);
        // Night runs from minNightTime, wraps past midnight, and ends before tick 1000.
        boolean isNight = (dayTicks >= OneSleepConfig.minNightTime || dayTicks < 1000);
        boolean isThundering = level.isThundering();
        boolean isRainingOnly = level.isRaining() && !isThundering;
        if (isNight || !isRainingOnly) return;

        // Only do this if the server does NOT advertise the capability.
        boolean serverHasMod = ServerCapabilities.hasOneSleep();
        if (serverHasMod) return; // let server-side logic handle it

        // Prevent the default interaction so the player doesn't try to sleep
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.getConnection() == null) return;

        // Send at most once per 20 ticks
        long now = mc.level.getGameTime();
        // Game time is used because it keeps advancing even when day time is rewritten. It only
        // goes back in another world, which is not throttled by the last one.
        if (now >= lastSentTick && now - lastSentTick < 20L) return;
        lastSentTick = now;

        // Re-check conditions client-side right before sending
        if (!mc.level.isRaining() || mc.level.isThundering()) return;
        if (ServerCapabilities.hasOneSleep()) return; // server may have changed

        // Sent as a command, so it depends on the server's command handling accepting it.
        mc.getConnection().sendCommand("onesleep consent");
        player.displayClientMessage(Component.literal("Rain-skip vote registered"), true);
    }
}
