package cz.selvovex.onesleeptimelapse;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * Entry point for the mod. Registers SleepManager and the command handler
 * on the game event bus; config is created during this constructor.
 */
@Mod(OneSleepMod.MODID)
public class OneSleepMod {
    public static final String MODID = "onesleeptimelapse";

    public OneSleepMod(IEventBus modEventBus) {
        // The instance is registered for its instance handlers, and the class object for the
        // static @SubscribeEvent handler in OneSleepCommands.
        NeoForge.EVENT_BUS.register(SleepManager.getInstance());
        NeoForge.EVENT_BUS.register(OneSleepCommands.class);
        NeoForge.EVENT_BUS.register(new VanillaGameruleApplier());

        // Create config early
        OneSleepConfig.loadOrCreate();

        // Validate and announce config when the server starts
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> {
            // Rereads and clamps onesleep.toml on every server start, so file edits made after
            // construction take effect, and hands the values to SleepManager.
            OneSleepConfig.validateAndFix(event.getServer(), true);
            SleepManager.getInstance().applyConfig();
        });
    }
}
