/*
 * Keeps the mod's settings as public static fields and syncs them with onesleep.toml in the config
 * directory. loadOrCreate opens the file and adds each key from defaults() that is absent, with
 * its comments() text when one exists. applyAndClamp then copies every key into the fields,
 * forcing numbers into fixed ranges and the mode to one of two words, and writes normalized values
 * back before the file is saved and closed. validateAndFix wraps that load and reports whether the
 * file was new, already present or unparseable. The initializers below hold until the first
 * successful load.
 */
package cz.selvovex.onesleeptimelapse;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Configuration loader/validator. Generates defaults on first run and keeps
 * values clamped to safe ranges.
 */
public class OneSleepConfig {
    // CORE
    public static boolean enabled = true;
    public static String mode = "cinematic"; // "cinematic" or "timelapse"
    public static int requirePercentage = 0; // 0..100
    /**
     * Clamped to 1..600 on load, the same range the duration command accepts.
     */
    public static int durationSeconds = 12;
    /**
     * Clamped to 0..23999, the tick range of one Minecraft day.
     */
    public static int targetTime = 1000;
    /**
     * Clamped to 0..23999 like targetTime.
     */
    public static int minNightTime = 12542;

    // UI
    public static boolean uiBossbar = true;
    public static boolean uiPendingBossbar = true;
    public static boolean uiTitles = true;

    // RULES
    public static boolean allowThunderSkip = true;
    public static boolean allowRainSkip = false;

    // Cinematic
    public static int cinematicSkyShiftTicks = 3000;

    // Vote
    public static boolean voteEnabled = true;
    /**
     * Clamped to 1..120 seconds on load.
     */
    public static int voteCountdownSeconds = 10;
    public static boolean vetoEnabled = true;
    /**
     * Clamped to 1..100, so unlike requirePercentage, a file value of 0 loads as 1.
     */
    public static int vetoPercentage = 50;

    // Optional post-cleanup
    public static boolean clearThunderAfter = false;
    public static boolean clearRainAfter = false;

    // -------- Messages (centralized) --------
    // Placeholders: <seconds> | <player> | <count> | <total> | <percent> | (no placeholder)

    // Bossbar
    public static String msgBossbar = "Skipping…";                               // no placeholder
    /**
     * Message fields start with the same texts defaults() puts in the file. applyAndClamp falls
     * back to a field's current value when its key is absent, so these initializers are that
     * fallback on the first load.
     */
    public static String msgPendingBossbar = "Skip in <seconds>s";                // <seconds>

    // Vote (chat)
    public static String msgVotePrompt = "<player> wants to skip. Starts in <seconds>s";             // <player>,<seconds>
    public static String msgVoteAutoCanceled = "Skip canceled (threshold lost)";                      // no placeholder
    public static String msgVoteCanceledBy = "Skip canceled by <player>";                              // <player>
    public static String msgVetoRegistered = "<player> voted to cancel (<count>/<total> = <percent>%)"; // <player>,<count>,<total>,<percent>
    public static String msgVetoCanceled = "Skip veto passed (<count>/<total> = <percent>%)";          // <count>,<total>,<percent>

    // Cancel titles
    public static String msgCancelTitle = "Skip canceled";                        // no placeholder
    public static String msgCancelSubtitle = "";

    // Start titles (per phase)
    public static String msgStartTitle = "Skipping…";                             // no placeholder
    public static String msgStartSubtitle = "";
    public static String msgStartTitleNight = "Skipping night…";                  // no placeholder
    public static String msgStartSubtitleNight = "";
    public static String msgStartTitleThunder = "Skipping thunder…";              // no placeholder
    public static String msgStartSubtitleThunder = "";
    public static String msgStartTitleRain = "Skipping rain…";                    // no placeholder
    public static String msgStartSubtitleRain = "";

    // Consent (actionbar, personal)
    public static String msgConsentRain =
            "Rain-skip consent registered.";
    public static String msgConsentNight =
            "Sleep-skip consent registered.";

    // Finish titles (per phase)
    public static String msgFinishTitle = "Good morning!";                        // no placeholder
    public static String msgFinishSubtitle = "";
    public static String msgFinishTitleNight = "Good morning!";                   // no placeholder
    public static String msgFinishSubtitleNight = "";
    public static String msgFinishTitleThunder = "Thunder passed!";               // no placeholder
    public static String msgFinishSubtitleThunder = "";
    public static String msgFinishTitleRain = "Rain stopped!";                    // no placeholder
    public static String msgFinishSubtitleRain = "";

    /**
     * Loads or creates onesleep.toml, fills missing keys with defaults and clamps values. Returns
     * false, leaving the file and the values as they were, when the file does not parse.
     */
    public static boolean loadOrCreate() {
        // The same path is resolved again in validateAndFix to check whether the file existed
        // before this call creates it.
        Path cfgPath = FMLPaths.CONFIGDIR.get().resolve("onesleep.toml");
        // Autosave writes the file when the config changes, and REPLACE overwrites its whole
        // content rather than appending to it.
        var cfg = CommentedFileConfig.builder(cfgPath)
                .autosave()
                .writingMode(WritingMode.REPLACE)
                .build();

        // A missing file is created empty, so its keys get defaults below. One that fails to parse
        // is not written over.
        try { cfg.load(); } catch (Exception e) { cfg.close(); return false; }

        // Defaults (required keys)
        Map<String, Object> defaultValues = defaults();

        // Comments written alongside newly added keys
        Map<String, String> commentMap = comments();

        // Tracks whether any key was added, so an unchanged file is not saved an extra time here.
        boolean changed = false;
        // defaults() is a HashMap, so new keys are visited, and added to the file, in no set order
        // rather than the order they were put.
        for (var e : defaultValues.entrySet()) {
            final String key = e.getKey();
            final Object def = e.getValue();
            // Only absent keys are filled. A present key keeps its value even when out of range,
            // because applyAndClamp clamps it next.
            if (!cfg.contains(key)) {
                cfg.set(key, def);
                // Keys without a comments() entry are added with no comment, for example
                // msgBossbar.
                if (commentMap.containsKey(key)) {
                    cfg.setComment(key, commentMap.get(key));
                }
                changed = true;
            }
        }
        // Persists the added defaults before the clamped values are read back.
        if (changed) cfg.save();

        // Validate & clamp
        applyAndClamp(cfg);
        // The second save stores the values applyAndClamp wrote back, such as a clamped
        // requirePercentage.
        cfg.save();
        // Closing releases the file, and a later call opens a fresh config object.
        cfg.close();
        // Returns true only after the fields have been refreshed from the file.
        return true;
    }

    /** Result summary for /onesleep checkconfig */
    public static class ValidateReport {
        /**
         * fixed is false when the file does not parse. summary is "validated", "created defaults"
         * or "not loaded: onesleep.toml does not parse".
         */
        public boolean fixed;
        /**
         * Broadcast and shown to the command sender, after the prefix "Config ".
         */
        public String summary;
    }

    /** Public API used by commands. */
    public static ValidateReport validateAndFix(MinecraftServer server, boolean announce) {
        // The file's existence is checked before loadOrCreate runs, since that call creates the
        // file. That lets a first run be told apart from an existing one.
        Path p = FMLPaths.CONFIGDIR.get().resolve("onesleep.toml");
        boolean existed = Files.exists(p);
        boolean loaded = loadOrCreate(); // will fill missing + clamp
        ValidateReport rep = new ValidateReport();
        // Example: with no file, existed is false and loaded is true, so the summary is "created
        // defaults". A file that fails to parse gives the "not loaded" text whether or not it
        // existed.
        rep.summary = !loaded ? "not loaded: onesleep.toml does not parse" : existed ? "validated" : "created defaults";
        // fixed mirrors loaded, so an existing file that parses counts as fixed even when nothing
        // in it was changed.
        rep.fixed = loaded;
        // A null server skips the broadcast, and the report is still built and returned.
        if (announce && server != null) {
            // Passing false sends the text as a chat message rather than to the actionbar.
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("[OneSleep] Config " + rep.summary), false);
        }
        return rep;
    }

    /** Required defaults/keys (always enforced). */
    private static Map<String, Object> defaults() {
        // Each key here is added to the file if absent. The values repeat the field initializers,
        // and a key left out of this map is never created in the file.
        Map<String, Object> m = new HashMap<>();
        m.put("enabled", true);
        m.put("mode", "cinematic");
        m.put("requirePercentage", 0);
        m.put("durationSeconds", 12);
        m.put("targetTime", 1000);
        m.put("minNightTime", 12542);

        m.put("cinematicSkyShiftTicks", 3000);

        m.put("uiBossbar", true);
        m.put("uiPendingBossbar", true);
        m.put("uiTitles", true);

        m.put("allowThunderSkip", true);
        m.put("allowRainSkip", false);

        m.put("voteEnabled", true);
        m.put("voteCountdownSeconds", 10);
        m.put("vetoEnabled", true);
        m.put("vetoPercentage", 50);

        m.put("clearThunderAfter", false);
        m.put("clearRainAfter", false);

        // Messages
        m.put("msgBossbar", "Skipping…");
        m.put("msgPendingBossbar", "Skip in <seconds>s");
        m.put("msgVotePrompt", "<player> wants to skip. Starts in <seconds>s");
        m.put("msgVoteAutoCanceled", "Skip canceled (threshold lost)");
        m.put("msgVoteCanceledBy", "Skip canceled by <player>");
        m.put("msgVetoRegistered", "<player> voted to cancel (<count>/<total> = <percent>%)");
        m.put("msgVetoCanceled", "Skip veto passed (<count>/<total> = <percent>%)");

        m.put("msgCancelTitle", "Skip canceled");
        m.put("msgCancelSubtitle", "");

        m.put("msgStartTitle", "Skipping…");
        m.put("msgStartSubtitle", "");
        m.put("msgStartTitleNight", "Skipping night…");
        m.put("msgStartSubtitleNight", "");
        m.put("msgStartTitleThunder", "Skipping thunder…");
        m.put("msgStartSubtitleThunder", "");
        m.put("msgStartTitleRain", "Skipping rain…");
        m.put("msgStartSubtitleRain", "");

        m.put("msgConsentRain", "Rain-skip consent registered.");
        m.put("msgConsentNight", "Sleep-skip consent registered.");

        m.put("msgFinishTitle", "Good morning!");
        m.put("msgFinishSubtitle", "");
        m.put("msgFinishTitleNight", "Good morning!");
        m.put("msgFinishSubtitleNight", "");
        m.put("msgFinishTitleThunder", "Thunder passed!");
        m.put("msgFinishSubtitleThunder", "");
        m.put("msgFinishTitleRain", "Rain stopped!");
        m.put("msgFinishSubtitleRain", "");
        return m;
    }

    /**
     * Comments for config keys. If a key exists here, it is written with this comment when the key is added.
     * Keys without comments will be created without any comment.
     */
    private static Map<String, String> comments() {
        // Read only while missing keys are being added, so editing a text here does not change a
        // comment already in the file.
        Map<String, String> map = new HashMap<>();
        // Core
        map.put("enabled", "Master switch");
        // Text for the mode key. applyAndClamp accepts only these two words and loads any other
        // value as cinematic.
        map.put("mode", "cinematic | timelapse (cinematic = client-only animation; timelapse = server time warp)");
        map.put("requirePercentage", "0=one-sleep; otherwise % of online players");
        map.put("durationSeconds", "Cinematic/Timelapse length in seconds");
        map.put("targetTime", "Daytime after skip (1000 = vanilla morning)");
        map.put("minNightTime", "Earliest tick considered night (prevents too-early trigger)");

        // Cinematic
        map.put("cinematicSkyShiftTicks", "Client-only sky shift ticks for cinematic during rain/thunder. 0..23999.");

        // UI
        map.put("uiBossbar", "Show bossbar during skip");
        map.put("uiPendingBossbar", "Show bossbar during countdown");
        map.put("uiTitles", "Show titles at start/finish");

        // Rules
        map.put("allowThunderSkip", "Allow skip during thunder");
        map.put("allowRainSkip", "Allow skipping rainy daytime via consent");

        // Vote
        map.put("voteEnabled", "Enable pre-skip countdown vote");
        map.put("voteCountdownSeconds", "Countdown seconds");
        map.put("vetoEnabled", "Enable veto votes during countdown");
        map.put("vetoPercentage", "What % of online is needed to veto");

        // Post-cleanup
        map.put("clearThunderAfter", "After skip, clear thunder/rain if thunder was present");
        map.put("clearRainAfter", "After skip, clear rain if rain was present");

        // Messages
        map.put("msgPendingBossbar", "Bossbar text for countdown (<seconds>)");
        map.put("msgVotePrompt", "Chat message shown at countdown start (<player>, <seconds>)");

        // Consent messages
        map.put("msgConsentRain", "Actionbar text shown when player consents to rain-skip.");
        map.put("msgConsentNight", "Actionbar text shown when player consents to night-skip.");

        // Holds fewer keys than defaults(), so some keys are written without a comment.
        return map;
    }

    /**
     * Reads every key into the static fields. Numeric keys are read as Number and cut to int
     * before clamping, booleans are taken as they are, and message keys fall back to the field's
     * current value. The normalized mode, numeric and consent keys are then written back.
     */
    private static void applyAndClamp(Config config) {
        enabled = config.getOrElse("enabled", true);
        // Example: " TimeLapse " loads as "timelapse", and "fast" or an empty value loads as
        // "cinematic".
        mode = sanitizeMode(config.getOrElse("mode", "cinematic"));

        // Example: a file value of 150 becomes 100, -5 becomes 0 and 2.5 becomes 2. The clamped
        // value is written back below.
        requirePercentage = clampInt(config.<Number>getOrElse("requirePercentage", 0).intValue(), 0, 100);
        // 1..600 matches the Brigadier range of the duration command, so both paths accept the
        // same values.
        durationSeconds = clampInt(config.<Number>getOrElse("durationSeconds", 12).intValue(), 1, 600);
        targetTime = clampInt(config.<Number>getOrElse("targetTime", 1000).intValue(), 0, 23999);
        minNightTime = clampInt(config.<Number>getOrElse("minNightTime", 12542).intValue(), 0, 23999);

        uiBossbar = config.getOrElse("uiBossbar", true);
        uiPendingBossbar = config.getOrElse("uiPendingBossbar", true);
        uiTitles = config.getOrElse("uiTitles", true);

        allowThunderSkip = config.getOrElse("allowThunderSkip", true);
        allowRainSkip = config.getOrElse("allowRainSkip", false);

        // Clamped to the same 0..23999 day range as targetTime.
        cinematicSkyShiftTicks = clampInt(config.<Number>getOrElse("cinematicSkyShiftTicks", 3000).intValue(), 0, 23999);

        voteEnabled = config.getOrElse("voteEnabled", true);
        // Example: a file value of 0 becomes 1, and 300 becomes 120.
        voteCountdownSeconds = clampInt(config.<Number>getOrElse("voteCountdownSeconds", 10).intValue(), 1, 120);
        vetoEnabled = config.getOrElse("vetoEnabled", true);
        // The lower bound of 1 means a file value of 0 loads as 1.
        vetoPercentage = clampInt(config.<Number>getOrElse("vetoPercentage", 50).intValue(), 1, 100);

        clearThunderAfter = config.getOrElse("clearThunderAfter", false);
        clearRainAfter = config.getOrElse("clearRainAfter", false);

        // Messages (fill fields from config or keep current values if absent)
        msgBossbar = config.getOrElse("msgBossbar", msgBossbar);
        msgPendingBossbar = config.getOrElse("msgPendingBossbar", msgPendingBossbar);

        msgVotePrompt = config.getOrElse("msgVotePrompt", msgVotePrompt);
        msgVoteAutoCanceled = config.getOrElse("msgVoteAutoCanceled", msgVoteAutoCanceled);
        msgVoteCanceledBy = config.getOrElse("msgVoteCanceledBy", msgVoteCanceledBy);
        msgVetoRegistered = config.getOrElse("msgVetoRegistered", msgVetoRegistered);
        msgVetoCanceled = config.getOrElse("msgVetoCanceled", msgVetoCanceled);

        msgCancelTitle = config.getOrElse("msgCancelTitle", msgCancelTitle);
        msgCancelSubtitle = config.getOrElse("msgCancelSubtitle", msgCancelSubtitle);

        msgStartTitle = config.getOrElse("msgStartTitle", msgStartTitle);
        msgStartSubtitle = config.getOrElse("msgStartSubtitle", msgStartSubtitle);
        msgStartTitleNight = config.getOrElse("msgStartTitleNight", msgStartTitleNight);
        msgStartSubtitleNight = config.getOrElse("msgStartSubtitleNight", msgStartSubtitleNight);
        msgStartTitleThunder = config.getOrElse("msgStartTitleThunder", msgStartTitleThunder);
        msgStartSubtitleThunder = config.getOrElse("msgStartSubtitleThunder", msgStartSubtitleThunder);
        msgStartTitleRain = config.getOrElse("msgStartTitleRain", msgStartTitleRain);
        msgStartSubtitleRain = config.getOrElse("msgStartSubtitleRain", msgStartSubtitleRain);

        msgConsentRain = config.getOrElse("msgConsentRain", msgConsentRain);
        msgConsentNight = config.getOrElse("msgConsentNight", msgConsentNight);

        msgFinishTitle = config.getOrElse("msgFinishTitle", msgFinishTitle);
        msgFinishSubtitle = config.getOrElse("msgFinishSubtitle", msgFinishSubtitle);
        msgFinishTitleNight = config.getOrElse("msgFinishTitleNight", msgFinishTitleNight);
        msgFinishSubtitleNight = config.getOrElse("msgFinishSubtitleNight", msgFinishSubtitleNight);
        msgFinishTitleThunder = config.getOrElse("msgFinishTitleThunder", msgFinishTitleThunder);
        msgFinishSubtitleThunder = config.getOrElse("msgFinishSubtitleThunder", msgFinishSubtitleThunder);
        msgFinishTitleRain = config.getOrElse("msgFinishTitleRain", msgFinishTitleRain);
        msgFinishSubtitleRain = config.getOrElse("msgFinishSubtitleRain", msgFinishSubtitleRain);

        // Write back normalized values (clamped)
        config.set("mode", mode);
        config.set("requirePercentage", requirePercentage);
        config.set("durationSeconds", durationSeconds);
        config.set("targetTime", targetTime);
        config.set("minNightTime", minNightTime);

        config.set("cinematicSkyShiftTicks", cinematicSkyShiftTicks);

        config.set("voteCountdownSeconds", voteCountdownSeconds);
        config.set("vetoPercentage", vetoPercentage);

        // The consent texts are written back unchanged, as the only message keys this method sets.
        config.set("msgConsentRain", msgConsentRain);
        config.set("msgConsentNight", msgConsentNight);
    }

    // ---- Helpers ----
    private static int clampInt(int v, int min, int max) {
        // Example: clampInt(150, 0, 100) gives max(0, min(100, 150)), which is 100, and
        // clampInt(-5, 0, 100) gives 0.
        return Math.max(min, Math.min(max, v));
    }

    private static String sanitizeMode(String raw) {
        // Null is mapped to the same fallback as any unrecognised text. Trimming and lower-casing
        // let differently cased or padded values match.
        String s = raw == null ? "" : raw.trim().toLowerCase();
        // Only "timelapse" is matched, so every other string returns "cinematic".
        return switch (s) {
            case "timelapse" -> "timelapse";
            default -> "cinematic";
        };
    }
}
