package cz.selvovex.onesleeptimelapse;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class SleepManager {
    private static final SleepManager INSTANCE = new SleepManager();

    public static SleepManager getInstance() {
        return INSTANCE;
    }

    // Režim a stav
    public enum Mode { TIMELAPSE, CINEMATIC }
    public enum Reason { NIGHT, THUNDER, RAIN }
    /**
     * Set from the config when the singleton is created and by applyConfig. "timelapse" in any
     * letter case selects TIMELAPSE, and any other value selects CINEMATIC.
     */
    public Mode mode = "timelapse".equalsIgnoreCase(OneSleepConfig.mode) ? Mode.TIMELAPSE : Mode.CINEMATIC;

    /**
     * These are copied from the config when the singleton is created, and again by applyConfig at
     * server start and on /onesleep reload. They are used instead of the config fields below.
     */
    public boolean enabled = OneSleepConfig.enabled;
    public int requirePercentage = OneSleepConfig.requirePercentage;
    public int durationSeconds = OneSleepConfig.durationSeconds;
    public int targetTime = OneSleepConfig.targetTime;
    public int minNightTime = OneSleepConfig.minNightTime;

    /** Copies the mirrored settings above from OneSleepConfig. */
    public void applyConfig() {
        enabled = OneSleepConfig.enabled;
        // Anything other than "timelapse", ignoring case, maps to CINEMATIC.
        // sanitizeMode has already reduced the value to one of the two strings.
        mode = "timelapse".equalsIgnoreCase(OneSleepConfig.mode) ? Mode.TIMELAPSE : Mode.CINEMATIC;
        requirePercentage = OneSleepConfig.requirePercentage;
        durationSeconds = OneSleepConfig.durationSeconds;
        targetTime = OneSleepConfig.targetTime;
        minNightTime = OneSleepConfig.minNightTime;
    }

    // UI
    private ServerBossEvent bossBar = null; // režim skoku času
    private ServerBossEvent pendingBar = null; // odpočet hlasování (pending)

    // Stav režimu CINEMATIC (řízen serverem, klienti jen vizuálně interpolují)
    private boolean cineRunning = false;
    private int cineTicksTotal = 0;
    private int cineTicksElapsed = 0;
    private int cineStartTime = 0;
    private boolean cineAdvanceTime = false; // čas je explicitně nastaven v tickCinematicRunning
    private boolean cineHadThunder = false;
    private boolean cineHadRain = false;
    private Reason cineReason = Reason.NIGHT;
    private int cineEndTime = 0;

    // Stav režimu TIMELAPSE (řídí společný TimelapseController)
    private final TimelapseController controller = new TimelapseController();
    private boolean tlAdvanceTime = false;
    private boolean tlHadThunder = false;
    private boolean tlHadRain = false;
    private Reason tlReason = Reason.NIGHT;
    private int tlEndTime = 0;

    // Stav Pendingu "připraven"
    private boolean pendingActive = false;
    private int pendingTicksLeft = 0;
    private int pendingTicksTotal = 0;
    private String pendingBy = null;

    // Stav pro hlasování o vetu během countdownu
    private final Set<String> vetoVoters = new HashSet<>(); // držíme malá jména pro jistotu konzistence

    // Uložit/obnovit původní hodnotu rule přeskakování spánku
    private Integer savedSleepPct = null;

    // Vysunout hráče z postelí po několika tickech, aby klienti mohli přijmout barvu oblohy před zastavením spánku
    private int sleepEjectDelayTicks = 0;

    // Registrace souhlasu hráčů (kliknutím na postel) se zbývajícím TTL v ticích.
    // Mimo odpočet TTL každý tick klesá a prošlé souhlasy se odstraní;
    // během odpočtu se TTL drží nad zbývající dobou odpočtu.
    private final Map<UUID, Integer> rainIntents = new HashMap<>();

    /** Vypočítaj základní TTL (v tyckách) pro intence, aby při startu odpočtu spolehlivě platily. */
    private static int rainIntentBaseTtl() {
        // Z konfigurace ("uživatelsky přívětivé") s praktickou rezervou
        return Math.max(OneSleepConfig.voteCountdownSeconds * 20 + 40, 240);
    }

    private SleepManager() {}

    /**
     * Při kliknutí na postel za (pouhého) deště zaregistruje souhlas hráče a uloží ho do postele
     * pomocí {@code startSleepInBed}; vysunutí je naplánováno za krátkou dobu.
     * V noci nebo za bouřky jen zaregistruje souhlas.
     */
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        Level level = e.getLevel();
        Player p = e.getEntity();
        if (!(p instanceof ServerPlayer sp)) return;
        BlockState state = level.getBlockState(e.getPos());
        if (!(state.getBlock() instanceof BedBlock)) return;
        if (!(level instanceof ServerLevel)) return;

        long dayTime = level.getDayTime();
        int dayTicks = (int)(dayTime % 24000L);
        // Night wraps around midnight. With a minNightTime of 12542, times of 13000 and 500 count
        // as night, but 6000 does not.
        boolean isNight = (dayTicks >= OneSleepConfig.minNightTime || dayTicks < 1000);
        boolean isThundering = level.isThundering();
        boolean isRainingOnly = level.isRaining() && !isThundering;

        // Déšť: souhlas + uložení do postele
        if (OneSleepConfig.allowRainSkip && isRainingOnly) {
            // registruj souhlas
            boolean fresh = registerRainConsent(sp);
            // A message is shown only for a new or nearly expired consent, so repeated clicks do
            // not spam the action bar.
            if (fresh) sp.displayClientMessage(Component.literal(OneSleepConfig.msgConsentRain), true);
            // Zruš výchozí interakci
            e.setCancellationResult(InteractionResult.SUCCESS);
            e.setCanceled(true);
            // Spusť vanilla proces spánku pro správné UI klienta/blokové efekty
            try { sp.startSleepInBed(e.getPos()); sleepEjectDelayTicks = Math.max(sleepEjectDelayTicks, 60);} catch (Throwable ignored) {}
            return;
        }

        // Noc nebo bouřka: jen zaregistruj souhlas
        if (isNight || (OneSleepConfig.allowThunderSkip && isThundering)) {
            boolean fresh = registerNightConsent(sp);
            if (fresh) sp.displayClientMessage(Component.literal(OneSleepConfig.msgConsentNight), true);
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post e) {
        if (!enabled) return;
        // Only the overworld's time, weather and sleepers are considered.
        ServerLevel level = e.getServer().getLevel(Level.OVERWORLD);
        if (level == null) return;

        // TTL udržba intencí pro stabilnost během pendingu
        if (!pendingActive) {
            if (!rainIntents.isEmpty()) {
                // Outside a countdown, each consent loses one tick per server tick and is removed
                // when it reaches 0.
                for (Iterator<Map.Entry<UUID, Integer>> it = rainIntents.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<UUID,Integer> en = it.next();
                    int left = en.getValue() - 1;
                    if (left <= 0) it.remove(); else en.setValue(left);
                }
            }
        } else {
            // While the countdown runs, consents are only raised, never lowered. They always
            // outlast the remaining countdown by 40 ticks, and never drop below 20 ticks.
            int minTtl = Math.max(20, pendingTicksLeft + 40);
            // zajisti, aby intence během pendingu nevypršely dříve než odpočet
            for (var entry : rainIntents.entrySet()) {
                if (entry.getValue() < minTtl) entry.setValue(minTtl);
            }
        }

        long dayTime = level.getDayTime();
        int dayTicks = (int)(dayTime % 24000L);

        boolean isNight = (dayTicks >= minNightTime || dayTicks < 1000);
        boolean isThundering = level.isThundering();
        boolean isRainingOnly = level.isRaining() && !isThundering;

        List<ServerPlayer> players = level.getServer().getPlayerList().getPlayers();
        int totalPlayers = players.size();
        int sleepersNow = (int) players.stream().filter(LivingEntity::isSleeping).count();
        // Only consents of players currently online are counted, and entries of players who left
        // stay until they expire or are cleared.
        int consentersNow = (int) players.stream().filter(p -> rainIntents.containsKey(p.getUUID())).count();

        // Zvol zdroj hlasu podle podmínky (déšť může jít bez vanilla spánku)
        int sleepersOrConsenters = (OneSleepConfig.allowRainSkip && isRainingOnly) ? consentersNow : sleepersNow;
        int required = requiredSleepers(totalPlayers);
        boolean canTrigger = totalPlayers > 0
                && sleepersOrConsenters >= required
                && ((OneSleepConfig.allowThunderSkip && isThundering)
                || isNight
                || (OneSleepConfig.allowRainSkip && isRainingOnly));

        // Jediný hráč online: hlasovací odpočet se přeskočí
        if ((OneSleepConfig.voteEnabled) && (totalPlayers == 1) && !pendingActive && !cineRunning && !controller.isRunning() && canTrigger) {
            // Single-player: přeskoč jakýkoli volební odpočet, okamžitě spusť zvolený efekt s titlecardem.
            suppressVanillaSleepSkip(level, true);
            Reason r = pickReason(isNight, isThundering, isRainingOnly);
            if (mode == Mode.CINEMATIC) startCinematic(level, r, dayTicks, dayTime);
            else startTimelapse(level, r, dayTime);
            rainIntents.clear();
            return;
        }
        if (!cineRunning && !controller.isRunning()) {
            if (OneSleepConfig.voteEnabled) {
                tickPending(level, canTrigger, players, sleepersOrConsenters, required, isNight, isThundering, isRainingOnly, dayTicks, dayTime);
                // While a countdown is active, neither the instant start nor the effect ticking
                // below may run.
                if (pendingActive) return;   // pendent běží → nečistit ani nestartovat efekt
            } else {
                // V "no-pendent" režimu, pokud je spuštěno, tikáme níže. Jinak nic nedělej.
                if (!canTrigger) return;
            }
        }

        // Okamžité spuštění, když je hlasování deaktivováno
        if (!pendingActive && !cineRunning && !controller.isRunning() && canTrigger && !OneSleepConfig.voteEnabled) {
            suppressVanillaSleepSkip(level, true);
            Reason r = pickReason(isNight, isThundering, isRainingOnly);
            if (mode == Mode.CINEMATIC) startCinematic(level, r, dayTicks, dayTime);
            else startTimelapse(level, r, dayTime);
            rainIntents.clear();
            return;
        }

        // Obsluha běžícího efektu
        if (mode == Mode.CINEMATIC) {
            if (cineRunning) tickCinematicRunning(level, dayTime);
        } else {
            if (controller.isRunning()) tickTimelapseRunning(level);
        }
    }

    private void tickPending(ServerLevel level,
                             boolean canTrigger,
                             List<ServerPlayer> players,
                             int sleepersOrConsenters,
                             int required,
                             boolean isNight,
                             boolean isThundering,
                             boolean isRainingOnly,
                             int dayTicks,
                             long dayTime) {
        if (!pendingActive) {
            if (canTrigger) {
                // start pendingu
                pendingActive = true;
                // The minimum of 1 keeps the progress division below from dividing by zero when
                // the countdown is configured as 0 seconds.
                pendingTicksTotal = Math.max(1, OneSleepConfig.voteCountdownSeconds * 20);
                pendingTicksLeft = pendingTicksTotal;
                // "someone" is used when no sleeper or consenter is found.
                pendingBy = firstSleeperNameOrConsenter(players).orElse("someone");
                vetoVoters.clear();

                // Zakázat okamžité spuštění vanilla skip pravidla, aby nevloučilo odpočet
                suppressVanillaSleepSkip(level, true);

                // Chat s klikatelným odkazem "[Cancel]"
                Component msg = buildVotePromptMessage(OneSleepConfig.msgVotePrompt, pendingBy, OneSleepConfig.voteCountdownSeconds);
                level.getServer().getPlayerList().broadcastSystemMessage(msg, false);

                if (OneSleepConfig.uiPendingBossbar) {
                    ensurePendingBossbar();
                    updatePendingBossbarText(OneSleepConfig.voteCountdownSeconds);
                    pendingBar.setProgress(1.0f); // začínáme na 100%
                    pendingBar.setVisible(true);
                    addAllPlayersToBar(level, pendingBar);
                }
            }
            // The countdown starts counting down on the next tick, so the first tick of a
            // countdown never decrements it.
            return; // teprve začal pending v tomto ticku
        }

        // Pending už běží: kontinuální validace
        if (sleepersOrConsenters < required) {
            // někdo vstal nebo odešel => zruš odpočet
            cancelPending(level, false, null, false);
            return;
        }

        // Pokračuj odpočet
        pendingTicksLeft--;

        if (OneSleepConfig.uiPendingBossbar && pendingBar != null) {
            float p = Math.max(0f, Math.min(1f, (float)pendingTicksLeft / (float)pendingTicksTotal));
            pendingBar.setProgress(p);
            // Rounds up so the bar shows "1" until the last tick. Example: 21 ticks left shows 2
            // seconds.
            int secLeft = Math.max(0, (int)Math.ceil(pendingTicksLeft / 20.0));
            updatePendingBossbarText(secLeft);
        }

        // Once the countdown reaches zero, the effect starts. The vanilla skip stays suppressed
        // because the rule value saved when the countdown began is kept. Control then returns to
        // onServerTick, which ticks the new effect in this same tick.
        if (pendingTicksLeft <= 0) {
            // Spusť vybraný efekt
            // znovu rozhodni okamžitě; použij přesně stejný výběr jako v režimu bez pendent
            Reason r = pickReason(isNight, isThundering, isRainingOnly);
            if (mode == Mode.CINEMATIC) {
                startCinematic(level, r, dayTicks, dayTime);
            } else {
                startTimelapse(level, r, dayTime);
            }
            pendingActive = false;
            pendingBy = null;
            vetoVoters.clear();
            if (pendingBar != null) pendingBar.setVisible(false);
            rainIntents.clear();
        }
    }

    /**
     * Thunder beats night, and night beats rain. When none apply, for example forceStart on a
     * clear day, it falls back to NIGHT, which ends at targetTime.
     */
    private Reason pickReason(boolean isNight, boolean isThundering, boolean isRainingOnly) {
        // Priorita: thunder > night > rain
        if (OneSleepConfig.allowThunderSkip && isThundering) return Reason.THUNDER;
        if (isNight) return Reason.NIGHT;
        if (OneSleepConfig.allowRainSkip && isRainingOnly) return Reason.RAIN;
        // fallback
        return Reason.NIGHT;
    }

    /**
     * Returns the target time of day in 0..23999. NIGHT always ends at the configured targetTime.
     * THUNDER and RAIN end the configured sky shift after the start.
     */
    private int endTimeFor(Reason r, int startDayTicks) {
        // normalizuj start do rozsahu 0..23999
        int start = ((startDayTicks % 24000) + 24000) % 24000;
        if (r == Reason.NIGHT) {
            // The double modulo also maps negative values into range. Example: a targetTime of
            // -1000 becomes 23000.
            return ((targetTime % 24000) + 24000) % 24000;
        } else {
            // A negative shift is treated as 0. The sum wraps past midnight: a start of 23000 with
            // a shift of 2000 ends at 1000.
            int shift = Math.max(0, OneSleepConfig.cinematicSkyShiftTicks) % 24000;
            return (start + shift) % 24000;
        }
    }

    /**
     * Sorting by the lowercased name picks the same player on every tick, whatever order the
     * player list has. Sleepers and consenters are treated alike.
     */
    private Optional<String> firstSleeperNameOrConsenter(List<ServerPlayer> players) {
        // deterministicky podle jména: první spící nebo souhlasící hráč
        return players.stream()
                .sorted(Comparator.comparing(p -> p.getScoreboardName().toLowerCase()))
                .filter(p -> p.isSleeping() || rainIntents.containsKey(p.getUUID()))
                .map(ServerPlayer::getScoreboardName)
                .findFirst();
    }

    private Component buildVotePromptMessage(String template, String player, int seconds) {
        // Simple placeholder replacements: <player>, <seconds>
        String base = template.replace("<player>", player).replace("<seconds>", String.valueOf(seconds));
        MutableComponent text = Component.literal(base + " ");
        MutableComponent click = Component.literal("[Cancel]")
                .withStyle(Style.EMPTY
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/onesleep stop"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to cancel")))
                        .withUnderlined(true)
                        .withColor(ChatFormatting.RED));
        return text.append(click);
    }

    /**
     * Does nothing when no countdown is active, so repeated cancels do not repeat the messages or
     * rule restore. It wakes sleepers, restores the vanilla rule and drops all consents.
     */
    private void cancelPending(ServerLevel level, boolean byPlayer, String who, boolean broadcastByMsg) {
        if (!pendingActive) return;
        pendingActive = false;
        // pokud hráči stále spí, vzbuď je
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.isSleeping()) {
                p.stopSleeping(); // povolit vstávání z postele
            }
        }

        // oznamovací zprávy
        Component msg = broadcastByMsg
                ? Component.literal(OneSleepConfig.msgVoteCanceledBy.replace("<player>", who == null ? "someone" : who))
                : Component.literal(OneSleepConfig.msgVoteAutoCanceled);

        // A passed veto (by a player, no message of its own here) has been announced already.
        if (broadcastByMsg || !byPlayer) level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
        if (pendingBar != null) pendingBar.setVisible(false);

        // Obnov vanilla pravidlo přeskakování spánku
        suppressVanillaSleepSkip(level, false);

        // Titles cancel
        if (OneSleepConfig.uiTitles) {
            broadcastTitles(level, Component.literal(OneSleepConfig.msgCancelTitle), Component.literal(OneSleepConfig.msgCancelSubtitle));
        }

        vetoVoters.clear();
        pendingBy = null;
        rainIntents.clear();
    }

    public boolean cancelPendingOrRunning(ServerLevel level, String who, boolean ejectOnCancel) {
        if (pendingActive) {
            if (OneSleepConfig.vetoEnabled) {
                if (who == null || who.isBlank()) who = "someone";
                // Zaznamenat jméno vetoujícího (hráči)
                boolean newlyAdded = vetoVoters.add(who.toLowerCase());
                int totalOnline = level.getServer().getPlayerList().getPlayerCount();
                int count = vetoVoters.size();
                // Example: a vetoPercentage of 50 with 4 players online needs ceil(2.0) = 2
                // vetoes. With nobody online the count is taken against 1, to avoid dividing by
                // zero.
                int needed = (int)Math.ceil((OneSleepConfig.vetoPercentage / 100.0) * Math.max(1, totalOnline));
                int pct = (int)Math.floor(100.0 * count / Math.max(1, totalOnline));
                if (newlyAdded) {
                    String info = OneSleepConfig.msgVetoRegistered
                            .replace("<player>", who)
                            .replace("<count>", String.valueOf(count))
                            .replace("<total>", String.valueOf(totalOnline))
                            .replace("<percent>", String.valueOf(pct));
                    level.getServer().getPlayerList().broadcastSystemMessage(Component.literal(info), false);
                }
                if (count >= needed) {
                    String info = OneSleepConfig.msgVetoCanceled
                            .replace("<count>", String.valueOf(count))
                            .replace("<total>", String.valueOf(totalOnline))
                            .replace("<percent>", String.valueOf(pct));
                    level.getServer().getPlayerList().broadcastSystemMessage(Component.literal(info), false);
                    cancelPending(level, true, who, false);
                }
                // With veto enabled this returns true even when too few vetoes were cast and the
                // countdown keeps running.
                return true;
            } else {
                cancelPending(level, true, who, true);
                return true;
            }
        } if (mode == Mode.CINEMATIC) {
            if (cineRunning) {
                cineRunning = false;
                if (OneSleepConfig.uiBossbar && bossBar != null) bossBar.setVisible(false);
                OneSleepNetwork.sendStopToAll();
                if (OneSleepConfig.uiTitles) {
                    broadcastTitles(level, Component.literal(OneSleepConfig.msgCancelTitle), Component.literal(OneSleepConfig.msgCancelSubtitle));
                }
                if (ejectOnCancel) {
                    // Okamžitě vysuň hráče z postelí
                    for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
                        if (p.isSleeping()) p.stopSleeping();
                    }
                }
                // Re-enable vanilla skip
                suppressVanillaSleepSkip(level, false);
                rainIntents.clear();
                return true;
            }
        } else {
            if (controller.isRunning()) {
                controller.cancel(level, "Canceled");
                OneSleepNetwork.sendStopToAll();
                if (OneSleepConfig.uiTitles) {
                    broadcastTitles(level, Component.literal(OneSleepConfig.msgCancelTitle), Component.literal(OneSleepConfig.msgCancelSubtitle));
                }
                if (ejectOnCancel) {
                    // Okamžitě vysuň hráče z postelí
                    for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
                        if (p.isSleeping()) p.stopSleeping();
                    }
                }
                // Re-enable vanilla skip
                suppressVanillaSleepSkip(level, false);
                rainIntents.clear();
                return true;
            }
        }
        return false;
    }


    /**
     * The end time is fixed at start from the reason and start time. Clients get the total ticks,
     * start and end once, and interpolate the sky themselves.
     */
    private void startCinematic(ServerLevel level, Reason reason, int dayTicks, long dayTime) {
        // Titulní karty jsou přidány níže
        cineReason = reason;
        cineStartTime = dayTicks % 24000;
        cineEndTime = endTimeFor(reason, cineStartTime);
        // At least 20 ticks, which also keeps the bossbar progress division away from zero.
        cineTicksTotal = Math.max(20, durationSeconds * 20);
        cineTicksElapsed = 0;
        cineRunning = true;
        // Zpoždění probuzení, aby klienti měli čas přijmout barvu oblohy před zastavením spánku.
        sleepEjectDelayTicks = 60;
        cineAdvanceTime = true;
        // Weather already present at start counts too. Weather is cleared at the finish only if
        // some was seen during the effect.
        cineHadThunder = (reason == Reason.THUNDER) || level.isThundering();
        cineHadRain = (reason == Reason.RAIN) || level.isRaining();

        // zakázat vanilla skip aby nepřerušoval naši interpolaci
        suppressVanillaSleepSkip(level, true);

        // UI
        ensureSkipBossbar();
        if (OneSleepConfig.uiBossbar) {
            bossBar.setName(Component.literal(OneSleepConfig.msgBossbar));
            bossBar.setProgress(0F);
            bossBar.setVisible(true);
            addAllPlayersToBar(level, bossBar);
        }
        if (OneSleepConfig.uiTitles) {
            broadcastTitles(level, Component.literal(startTitleFor(reason)), Component.literal(startSubtitleFor(reason)));
        }

        // Vysílat start do klientů (cinematic řízen serverem; klienti provádí jen vizuální interpolaci)
        OneSleepNetwork.sendStartToAll(cineTicksTotal, cineStartTime, cineEndTime);
        if (pendingBar != null) pendingBar.setVisible(false); // nahrazeno UI ukazatelem typu `bossBar`
    }

    /**
     * The start time of day is taken from the absolute day time, so the day number is dropped.
     */
    private void startTimelapse(ServerLevel level, Reason reason, long dayTime) {
        tlReason = reason;
        int start = (int)(dayTime % 24000L);
        tlEndTime = endTimeFor(reason, start);
        // Pro barvu oblohy, aby se animovala postupně, udržuj spící hráče v posteli; odpočítaj a poté vysuň je.
        sleepEjectDelayTicks = 60;
        tlAdvanceTime = true;
        tlHadThunder = (reason == Reason.THUNDER) || level.isThundering();
        tlHadRain = (reason == Reason.RAIN) || level.isRaining();

        // zakázat vanilla skip aby nepřerušoval naši interpolaci
        suppressVanillaSleepSkip(level, true);

        // Spustit přes Timelapse controller
        controller.startForward(level, durationSeconds, tlEndTime, OneSleepConfig.uiBossbar ? Component.literal(OneSleepConfig.msgBossbar) : null);
        // Vysílat start do klientů (řízeno serverem; klienti provádí jen vizuální interpolaci)
        OneSleepNetwork.sendStartToAll(durationSeconds * 20, start, tlEndTime);
        if (OneSleepConfig.uiTitles) {
            broadcastTitles(level, Component.literal(startTitleFor(reason)), Component.literal(startSubtitleFor(reason)));
        }
        // Pendent UI (nahrazeno bossBar pro příští efekt)
        if (pendingBar != null) pendingBar.setVisible(false);
    }

    private void tickCinematicRunning(ServerLevel level, long dayTime) {
        // Pro barvu oblohy, aby se animovala postupně, nechme spící hráče v posteli;
        // po nastaveném zpoždění ticků je vysuňme zde, strana serveru.
        if (sleepEjectDelayTicks > 0) {
            sleepEjectDelayTicks--;
            if (sleepEjectDelayTicks == 0) {
                // Vysuň všechny uložené hráče v posteli.
                for (ServerPlayer pp : level.getServer().getPlayerList().getPlayers()) {
                    if (pp.isSleeping()) pp.stopSleeping();
                }
            }
        }
        // Clamped so the progress never goes past 1.0, even if ticking continues.
        cineTicksElapsed = Math.min(cineTicksTotal, cineTicksElapsed + 1);
        if (OneSleepConfig.uiBossbar && bossBar != null) {
            bossBar.setProgress((float)cineTicksElapsed / (float)cineTicksTotal);
        }

        if (level.isThundering()) cineHadThunder = true;
        if (level.isRaining()) cineHadRain = true;

        if (cineTicksElapsed >= cineTicksTotal) {
            // Moves forward to the first time at or after now with the end time of day. Example:
            // dayTime 48500 with cineEndTime 0 gives 48000 + 0 + 24000 = 72000.
            long base = (dayTime / 24000L) * 24000L;
            long end = base + (cineEndTime % 24000);
            level.setDayTime(end < dayTime ? end + 24000L : end);
            // Optionally clear weather
            if (OneSleepConfig.clearThunderAfter && cineHadThunder && (level.isThundering() || level.isRaining())) {
                level.setWeatherParameters(0, 0, false, false);
            } else if (OneSleepConfig.clearRainAfter && cineHadRain && level.isRaining()) {
                level.setWeatherParameters(0, 0, false, false);
            }

            if (OneSleepConfig.uiBossbar && bossBar != null) { bossBar.setProgress(1.0f); bossBar.setVisible(false); }
            if (OneSleepConfig.uiTitles) {
                broadcastTitles(level, Component.literal(finishTitleFor(cineReason)), Component.literal(finishSubtitleFor(cineReason)));
            }
            // Notify clients to stop sky interpolation
            OneSleepNetwork.sendStopToAll();

            cineRunning = false;
            cineHadThunder = false;
            cineHadRain = false;
            cineAdvanceTime = false;
            suppressVanillaSleepSkip(level, false);
            sleepEjectDelayTicks = 0;
            rainIntents.clear();
        }
    }

    private void tickTimelapseRunning(ServerLevel level) {
        // Pro zobrazení barvy oblohy, aby se animovala postupně, nechme spící hráče v posteli
        // Po nastaveném zpoždění ticků je vysuňme zde, strana serveru.
        if (sleepEjectDelayTicks > 0) {
            sleepEjectDelayTicks--;
            if (sleepEjectDelayTicks == 0) {
                // Vysuň všechny uložené hráče v posteli.
                for (ServerPlayer pp : level.getServer().getPlayerList().getPlayers()) {
                    if (pp.isSleeping()) pp.stopSleeping();
                }
            }
        }
        if (level.isThundering()) tlHadThunder = true;
        if (level.isRaining()) tlHadRain = true;
        // The controller reports completion. The final time is set here regardless of where the
        // controller left it.
        boolean done = controller.tick(level);
        if (done) {
            long nowDayTime = level.getDayTime();
            // Keeps the day the controller reached, whose last step lands on the target. Example:
            // nowDayTime 73100 with tlEndTime 1000 gives 72000 + 1000 = 73000.
            long base = (nowDayTime / 24000L) * 24000L;
            level.setDayTime(base + (tlEndTime % 24000));
            if (OneSleepConfig.clearThunderAfter && tlHadThunder && (level.isThundering() || level.isRaining())) {
                level.setWeatherParameters(0, 0, false, false);
            } else if (OneSleepConfig.clearRainAfter && tlHadRain && level.isRaining()) {
                level.setWeatherParameters(0, 0, false, false);
            }
            if (OneSleepConfig.uiTitles) {
                broadcastTitles(level, Component.literal(finishTitleFor(tlReason)), Component.literal(finishSubtitleFor(tlReason)));
            }
            // Notify clients to stop sky interpolation
            OneSleepNetwork.sendStopToAll();
            tlAdvanceTime = false;
            tlHadThunder = false;
            tlHadRain = false;
            suppressVanillaSleepSkip(level, false);
            sleepEjectDelayTicks = 0;
            rainIntents.clear();
        }
    }

    /**
     * Returns a number in 1..totalPlayers, or 0 when nobody is online. Example: 50% of 3 players
     * is ceil(1.5) = 2. A percentage at or below 0 needs one player, and one above 100 is clamped
     * to everyone.
     */
    private int requiredSleepers(int totalPlayers) {
        if (totalPlayers <= 0) return 0;
        if (requirePercentage <= 0) return 1;
        int req = (int) Math.ceil(requirePercentage / 100.0 * totalPlayers);
        return Math.max(1, Math.min(totalPlayers, req));
    }

    private void ensureSkipBossbar() {
        if (bossBar == null) {
            // Created lazily once and reused for every effect. It starts hidden until an effect
            // shows it.
            bossBar = new ServerBossEvent(Component.literal(OneSleepConfig.msgBossbar), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
            bossBar.setVisible(false);
        }
    }

    private void ensurePendingBossbar() {
        if (pendingBar == null) {
            pendingBar = new ServerBossEvent(Component.literal(""), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
            pendingBar.setVisible(false);
        }
    }

    private void updatePendingBossbarText(int secondsLeft) {
        if (pendingBar == null) return;
        String txt = OneSleepConfig.msgPendingBossbar.replace("<seconds>", String.valueOf(secondsLeft));
        pendingBar.setName(Component.literal(txt));
    }

    private void addAllPlayersToBar(ServerLevel level, ServerBossEvent bar) {
        if (bar == null) return;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            bar.addPlayer(p);
        }
    }

    /**
     * Timing (fade in 10, stay 60, fade out 10 ticks) and the subtitle are sent before the title,
     * because the client shows both when the title arrives.
     */
    private void broadcastTitles(ServerLevel level, Component title, Component subtitle) {
        if (!OneSleepConfig.uiTitles) return;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 10));
            p.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            p.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    /**
     * Sets the sleeping-percentage game rule to 101 so the vanilla night skip can never fire, and
     * restores it afterwards. The first enable call saves the original value and later enable
     * calls leave it alone, so nested calls from pending and then from the effect keep the real
     * value. Disable does nothing unless a value was saved.
     */
    private void suppressVanillaSleepSkip(ServerLevel level, boolean enable) {
        var rule = level.getGameRules().getRule(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE);
        if (enable) {
            if (savedSleepPct == null) {
                savedSleepPct = rule.get();
                // 101 is above any real percentage of sleepers, so vanilla never reaches its skip
                // threshold while the rule is held here.
                rule.set(101, level.getServer());
            }
        } else {
            if (savedSleepPct != null) {
                rule.set(savedSleepPct, level.getServer());
                savedSleepPct = null;
            }
        }
    }

    // Titles pro startovní a dokončení fáze (odpovídají zvolenému efektu)

    private String startTitleFor(Reason r) {
        return switch (r) {
            case NIGHT   -> emptyOr(OneSleepConfig.msgStartTitleNight,   OneSleepConfig.msgStartTitle);
            case THUNDER -> emptyOr(OneSleepConfig.msgStartTitleThunder, OneSleepConfig.msgStartTitle);
            case RAIN    -> emptyOr(OneSleepConfig.msgStartTitleRain,    OneSleepConfig.msgStartTitle);
        };
    }

    private String startSubtitleFor(Reason r) {
        return switch (r) {
            case NIGHT   -> emptyOr(OneSleepConfig.msgStartSubtitleNight,   OneSleepConfig.msgStartSubtitle);
            case THUNDER -> emptyOr(OneSleepConfig.msgStartSubtitleThunder, OneSleepConfig.msgStartSubtitle);
            case RAIN    -> emptyOr(OneSleepConfig.msgStartSubtitleRain,    OneSleepConfig.msgStartSubtitle);
        };
    }

    private String finishTitleFor(Reason r) {
        return switch (r) {
            case NIGHT   -> emptyOr(OneSleepConfig.msgFinishTitleNight,   OneSleepConfig.msgFinishTitle);
            case THUNDER -> emptyOr(OneSleepConfig.msgFinishTitleThunder, OneSleepConfig.msgFinishTitle);
            case RAIN    -> emptyOr(OneSleepConfig.msgFinishTitleRain,    OneSleepConfig.msgFinishTitle);
        };
    }

    private String finishSubtitleFor(Reason r) {
        return switch (r) {
            case NIGHT   -> emptyOr(OneSleepConfig.msgFinishSubtitleNight,   OneSleepConfig.msgFinishSubtitle);
            case THUNDER -> emptyOr(OneSleepConfig.msgFinishSubtitleThunder, OneSleepConfig.msgFinishSubtitle);
            case RAIN    -> emptyOr(OneSleepConfig.msgFinishSubtitleRain,    OneSleepConfig.msgFinishSubtitle);
        };
    }

    private String emptyOr(String preferred, String fallback) {
        return (preferred == null || preferred.isEmpty()) ? fallback : preferred;
    }

    // Registrace souhlasu hráčů s přeskočením

    /**
     * Zaregistruje souhlas hráče s přeskočením a obnoví jeho TTL.
     *
     * @return true, pokud souhlas předtím neexistoval nebo téměř vypršel
     */
    public boolean registerRainConsent(ServerPlayer p) {
        if (p == null) return false;
        int ttl = rainIntentBaseTtl();
        Integer prev = rainIntents.get(p.getUUID());
        // Uložit intenci
        rainIntents.put(p.getUUID(), ttl);
        // Hláška se zobrazí, jen když předtím intence neexistovala nebo byla téměř vypršelá
        return prev == null || prev.intValue() < 5;
    }

    /** Alias pro {@link #registerRainConsent(ServerPlayer)}. */
    public boolean registerNightConsent(ServerPlayer p) { return registerRainConsent(p); }

    /**
     * Okamžitě spustí efekt bez hlasování, pokud už nic neběží.
     *
     * @return true, pokud byl efekt spuštěn
     */
    public boolean forceStart(ServerLevel level) {
        // Refuses to start while a countdown or an effect is active. It needs no sleepers and
        // ignores the vote threshold.
        if (!cineRunning && !controller.isRunning() && !pendingActive) {
            long dayTime = level.getDayTime();
            int dayTicks = (int)(dayTime % 24000L);
            boolean isNight = (dayTicks >= minNightTime || dayTicks < 1000);
            boolean isThundering = level.isThundering();
            boolean isRainingOnly = level.isRaining() && !isThundering;

            suppressVanillaSleepSkip(level, true);
            Reason r = pickReason(isNight, isThundering, isRainingOnly);

            if (mode == Mode.CINEMATIC) {
                startCinematic(level, r, dayTicks, dayTime);
            } else {
                startTimelapse(level, r, dayTime);
            }
            rainIntents.clear();
            return true;
        }
        return false;
    }

    /** Zruší odpočet nebo běžící efekt jménem admina a vysune hráče z postelí. */
    public boolean forceCancel(ServerLevel level) {
        // It always ejects sleepers. A countdown ends at once, as without veto, whatever the veto
        // setting.
        if (pendingActive) {
            cancelPending(level, true, "admin", true);
            return true;
        }
        return cancelPendingOrRunning(level, "admin", true);
    }
}
