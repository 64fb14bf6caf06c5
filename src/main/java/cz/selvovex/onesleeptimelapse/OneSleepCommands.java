/*
 * Builds the /onesleep command tree each time commands are registered and sends each subcommand to
 * the SleepManager singleton or to OneSleepConfig. The root needs permission level 0, so consent
 * and stop are open to any source, while start, cancel, require, duration, checkconfig, reload and
 * mode each add a level 2 check. Handlers return 1 on success and 0 on failure, as the Brigadier
 * result count. The require, duration and mode handlers write SleepManager fields directly, and
 * reload later reassigns those fields from the file.
 */
package cz.selvovex.onesleeptimelapse;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers /onesleep commands via event bus.
 */
@EventBusSubscriber(modid = OneSleepMod.MODID, bus = EventBusSubscriber.Bus.GAME)
public final class OneSleepCommands {
    /**
     * Private constructor, since the class holds only the static handler that the event bus calls.
     */
    private OneSleepCommands() {}

    /**
     * Runs on the game event bus whenever commands are registered, and builds and registers the
     * whole tree each time.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Level 0 on the root lets any command source in, and each child that needs operator
        // rights adds its own level 2 requirement. Brigadier also hides those nodes from sources
        // below that level.
        var root = Commands.literal("onesleep")
                .requires(src -> src.hasPermission(0))
                .then(Commands.literal("consent").executes(ctx -> {
                    // getPlayer returns null when the source is not a player, such as the server
                    // console. The check below turns that case into a failure with result 0.
                    ServerPlayer p = ctx.getSource().getPlayer();
                    if (p == null) {
                        ctx.getSource().sendFailure(Component.literal("Players only."));
                        return 0;
                    }
                    // The returned boolean only decides whether the actionbar text is shown. The
                    // command still returns 1 when it is false, so a repeated consent succeeds
                    // without a message.
                    boolean first = SleepManager.getInstance().registerRainConsent(p);
                    if (first) {
                        // Passing true shows the text on the actionbar instead of in chat.
                        p.displayClientMessage(Component.literal("Rain-skip consent registered."), true);
                    }
                    return 1;
                }))
                .then(Commands.literal("stop").executes(ctx -> {
                    // The source's own level is passed on, so the command acts on whichever level
                    // it was run in.
                    ServerLevel level = ctx.getSource().getLevel();
                    String who = ctx.getSource().getTextName();
                    // The source's text name and true are passed along. The result is 1 only when
                    // SleepManager reports that it stopped something.
                    boolean ok = SleepManager.getInstance().cancelPendingOrRunning(level, who, true);
                    if (!ok) ctx.getSource().sendFailure(Component.literal("Nothing to stop."));
                    return ok ? 1 : 0;
                }))
                .then(Commands.literal("start").requires(s -> s.hasPermission(2)).executes(ctx -> {
                    ServerLevel level = ctx.getSource().getLevel();
                    // forceStart returning false means the start was refused, which the message
                    // reports as something already running or pending.
                    boolean ok = SleepManager.getInstance().forceStart(level);
                    if (!ok) ctx.getSource().sendFailure(Component.literal("Already running or pending."));
                    return ok ? 1 : 0;
                }))
                .then(Commands.literal("cancel").requires(s -> s.hasPermission(2)).executes(ctx -> {
                    ServerLevel level = ctx.getSource().getLevel();
                    boolean ok = SleepManager.getInstance().forceCancel(level);
                    if (!ok) ctx.getSource().sendFailure(Component.literal("Nothing to cancel."));
                    return ok ? 1 : 0;
                }))
                .then(Commands.literal("require").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> {
                                    int v = IntegerArgumentType.getInteger(ctx, "value");
                                    // Brigadier enforces 0..100, the same range applyAndClamp
                                    // uses. Only the value the skip uses changes here, not
                                    // onesleep.toml, and reload rereads the file, replacing it.
                                    SleepManager.getInstance().requirePercentage = v;
                                    // Passing true to sendSuccess also relays the confirmation to
                                    // other operators and to the server log.
                                    ctx.getSource().sendSuccess(() -> Component.literal("requirePercentage set to " + v + "%"), true);
                                    return 1;
                                })))
                .then(Commands.literal("duration").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 600))
                                .executes(ctx -> {
                                    int sec = IntegerArgumentType.getInteger(ctx, "seconds");
                                    // Brigadier limits this to 1..600, the same clamp
                                    // applyAndClamp uses. As with require, only SleepManager's
                                    // copy changes, until the next reload or server start.
                                    SleepManager.getInstance().durationSeconds = sec;
                                    ctx.getSource().sendSuccess(() -> Component.literal("durationSeconds set to " + sec + "s"), true);
                                    return 1;
                                })))
                .then(Commands.literal("checkconfig").requires(s -> s.hasPermission(2)).executes(ctx -> {
                    // With announce set to true, validateAndFix broadcasts the summary to every
                    // online player. The lines below send it to the sender again, as a failure
                    // when the file did not parse.
                    var report = OneSleepConfig.validateAndFix(ctx.getSource().getServer(), true);
                    if (!report.fixed) {
                        ctx.getSource().sendFailure(Component.literal("Config " + report.summary));
                        return 0;
                    }
                    ctx.getSource().sendSuccess(() -> Component.literal("Config " + report.summary), true);
                    return 1;
                }))
                .then(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(ctx -> {
                    // loadOrCreate refreshes only the static OneSleepConfig fields. SleepManager
                    // keeps its own copies, which applyConfig reassigns; server start uses it too.
                    if (!OneSleepConfig.loadOrCreate()) {
                        ctx.getSource().sendFailure(Component.literal("[OneSleep] onesleep.toml does not parse; nothing reloaded."));
                        return 0;
                    }
                    SleepManager.getInstance().applyConfig();
                    ctx.getSource().sendSuccess(() -> Component.literal("[OneSleep] Config reloaded."), true);
                    return 1;
                }))
                .then(Commands.literal("mode").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("cinematic").executes(ctx -> {
                            SleepManager.getInstance().mode = SleepManager.Mode.CINEMATIC;
                            ctx.getSource().sendSuccess(() -> Component.literal("[OneSleep] Mode set to CINEMATIC"), true);
                            return 1;
                        }))
                        .then(Commands.literal("timelapse").executes(ctx -> {
                            SleepManager.getInstance().mode = SleepManager.Mode.TIMELAPSE;
                            ctx.getSource().sendSuccess(() -> Component.literal("[OneSleep] Mode set to TIMELAPSE"), true);
                            return 1;
                        }))
                        .then(Commands.literal("toggle").executes(ctx -> {
                            SleepManager m = SleepManager.getInstance();
                            // CINEMATIC becomes TIMELAPSE, and any other value becomes CINEMATIC.
                            // The message reads m.mode after the swap, so it names the new mode.
                            m.mode = (m.mode == SleepManager.Mode.CINEMATIC) ? SleepManager.Mode.TIMELAPSE : SleepManager.Mode.CINEMATIC;
                            ctx.getSource().sendSuccess(() -> Component.literal("[OneSleep] Mode toggled to " + m.mode), true);
                            return 1;
                        })));
        // None of the subcommands exist until the tree is registered into the dispatcher the event
        // supplies.
        event.getDispatcher().register(root);
    }
}
