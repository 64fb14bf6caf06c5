// Stand-in for Minecraft 1.21.1's client entry point (net.minecraft.client.main.Main): the stand-in game.
// It loads the mod, starts an integrated server with one overworld, lets the local player join and plays
// lines from standard input (the grammar is in the README), printing what each player sees.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

public final class Main {
    private static final BlockPos BED = new BlockPos(0, 64, 0);
    private static final Map<BlockPos, BlockState> BLOCKS = new HashMap<>(Map.of(BED, new BlockState(new BedBlock())));
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    private static Consumer<String> out = System.out::println;
    private static MinecraftServer server;
    private static boolean paced;
    private static long shownSky;

    private Main() {}

    public static void main(String[] args) throws Exception {
        Consumer<String> game = start(Path.of("run"), true, System.out::println, args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) game.accept(line);
    }

    /** args: [NAME] [--server-without-mod]; returns what takes the input lines. Unpaced ticks run at once. */
    public static Consumer<String> start(Path gameDir, boolean pacedTicks, Consumer<String> sink, String... args) throws Exception {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        out = sink;
        paced = pacedTicks;
        FMLPaths.loadAbsolutePaths(gameDir);
        ModLoader.loadMods();
        server = new MinecraftServer(BLOCKS);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        List<String> a = List.of(args);
        String name = a.isEmpty() || a.get(0).startsWith("--") ? "Dev" : a.get(0);
        joinWithClient(name, !a.contains("--server-without-mod"));
        return Main::play;
    }

    public static MinecraftServer server() {
        return server;
    }

    public static void show(String who, String what) {
        out.accept("[" + who + "] " + what);
    }

    public static void command(CommandSourceStack source, String command) {
        try {
            DISPATCHER.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private static void joinWithClient(String name, boolean serverHasMod) {
        if (!serverHasMod && !PayloadRegistrar.channels(false).isEmpty()) {
            show(name, "disconnected: the server lacks channels " + PayloadRegistrar.channels(false));
            return;
        }
        ServerPlayer player = join(name, true);
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(BLOCKS);
        mc.level.follow(overworld());
        Set<CustomPacketPayload.Type<?>> channels = serverHasMod ? PayloadRegistrar.channels(true) : Set.of();
        mc.player = new LocalPlayer(mc.level, name, new ClientPacketListener(player, channels));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    private static ServerPlayer join(String name, boolean local) {
        ServerPlayer player = new ServerPlayer(overworld(), name, local);
        server.getPlayerList().getPlayers().add(player);
        server.getPlayerList().broadcastSystemMessage(Component.literal(name + " joined the game"), false);
        return player;
    }

    private static void play(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(arg, false);
                case "leave" -> {
                    server.getPlayerList().getPlayers().remove(player(arg));
                    server.getPlayerList().broadcastSystemMessage(Component.literal(arg + " left the game"), false);
                }
                case "bed" -> bed(player(arg));
                case "wake" -> player(arg).stopSleeping();
                case "time" -> overworld().setDayTime(Long.parseLong(arg));
                case "weather" -> {
                    if (!List.of("clear", "rain", "thunder").contains(arg)) throw new IllegalArgumentException("weather clear|rain|thunder");
                    overworld().setWeatherParameters(0, 0, !arg.equals("clear"), arg.equals("thunder"));
                }
                case "tick" -> {
                    for (int i = Integer.parseInt(arg); i > 0; i--) tick();
                }
                case "status" -> status();
                default -> {
                    if (words[0].startsWith("/")) command(server.createCommandSourceStack(), line.trim());
                    else if (arg.startsWith("/")) command(player(words[0]).createCommandSourceStack(), arg);
                    else throw new IllegalArgumentException("Unknown line: " + line);
                }
            }
        } catch (IllegalArgumentException e) {
            out.accept(e.getMessage());
        }
    }

    /** The client-side event first for the local player, then the server's; sleeping as the game does if neither cancels. */
    private static void bed(ServerPlayer player) {
        LocalPlayer local = Minecraft.getInstance().player;
        if (local != null && local.getScoreboardName().equals(player.getScoreboardName())
                && NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(local, BED)).isCanceled()) return;
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, BED)).isCanceled()) return;
        if (isNight(overworld()) || overworld().isThundering()) player.startSleepInBed(BED);
        else player.displayClientMessage(Component.literal("You can sleep only at night or during thunderstorms"), true);
    }

    /**
     * Unlike Minecraft, where the server and the client tick on their own threads, one call here
     * runs a server tick, then a client tick and a frame, in that order.
     */
    private static void tick() {
        long start = System.nanoTime();
        ServerLevel level = overworld();
        level.tickTime();
        if (!isNight(level) && !level.isThundering()) server.getPlayerList().getPlayers().forEach(ServerPlayer::stopSleeping);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            mc.level.follow(level);
            mc.runAllTasks();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
            shownSky = mc.level.getDayTime();
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        }
        for (long left; paced && (left = start + 50_000_000L - System.nanoTime()) > 0; ) LockSupport.parkNanos(left);
    }

    private static void status() {
        ServerLevel level = overworld();
        String weather = level.isThundering() ? "thunder" : level.isRaining() ? "rain" : "clear";
        out.accept("day " + level.getDayTime() / 24000 + ", time " + level.getDayTime() % 24000 + ", weather " + weather
                + ", playersSleepingPercentage " + level.getGameRules().getRule(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE).get()
                + ", sky " + Math.floorMod(shownSky, 24000));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            out.accept(p.getScoreboardName() + ": " + (p.isSleeping() ? "sleeping" : "awake") + ", bossbars " + p.describeBossBars());
        }
    }

    private static boolean isNight(Level level) {
        long time = level.getDayTime() % 24000;
        return time >= 12542 && time <= 23459;
    }

    private static ServerLevel overworld() {
        return server.getLevel(Level.OVERWORLD);
    }

    private static ServerPlayer player(String name) {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.getScoreboardName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player named " + name));
    }
}
