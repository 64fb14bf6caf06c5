package cz.selvovex.onesleeptimelapse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the mod, played through the stand-in game as a player would. */
class JobsTest {
    @TempDir
    Path dir;

    /**
     * Starts an unpaced game in this test's folder; a second game in the same test must get its
     * own subfolder, as the tests below do with dir.resolve, or it would share this config file.
     */
    private Game game(String config, String... args) throws Exception {
        return Game.start(dir, config, false, args);
    }

    /**
     * Pulls the number after the last "sky " in a status text, since the greedy (?s).* spans
     * lines; text with no "sky " comes back unchanged from replaceAll, so parseInt then throws.
     */
    private static int sky(String status) {
        return Integer.parseInt(status.replaceAll("(?s).*sky (\\d+).*", "$1"));
    }

    /**
     * Invokes a private, static, no-argument method of OneSleepConfig by name and casts the
     * result; it goes through OneSleepConfig.class, not through Game.call.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> configMap(String method) throws Exception {
        Method m = OneSleepConfig.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return (Map<String, Object>) m.invoke(null);
    }

    @Test
    void loadingTheModWritesEveryDefaultKeyWithItsComment() throws Exception {
        // With null nothing is written first, so the file comes from the mod; parsing waits for
        // msgFinishSubtitleRain, and if five seconds pass without it awaitConfig returns the last
        // text read and the key checks fail.
        Game g = game(null);
        CommentedConfig file = new TomlParser().parse(g.awaitConfig(t -> t.contains("msgFinishSubtitleRain")));
        for (String key : configMap("defaults").keySet()) assertTrue(file.contains(key), key);
        // Every default key's comment must match, as the TOML parser reads it, the text the mod
        // keeps for that key; the key names the failing entry.
        configMap("comments").forEach((key, comment) -> assertEquals(comment, file.getComment(key), key));
        assertTrue(g.run("/onesleep mode toggle").contains("[OneSleep] Mode toggled to TIMELAPSE"));
    }

    @Test
    void serverStartHandsTheFileValuesToTheSkip() throws Exception {
        // The file asks for a timelapse that needs every player asleep, lasts 40 ticks, ends at
        // time 2000, may start only from 14000 and has no vote countdown.
        Game g = game("mode = \"timelapse\"\nrequirePercentage = 100\ndurationSeconds = 2\ntargetTime = 2000\n"
                + "minNightTime = 14000\nvoteEnabled = false\n");
        assertFalse(g.run("join Alex", "time 13600", "bed Dev", "bed Alex", "tick 1").contains("title"));
        // At 14000 with Alex up, one of two is short of the 100 percent asked.
        assertFalse(g.run("time 14000", "wake Alex", "tick 1").contains("title"));
        assertTrue(g.run("bed Alex", "tick 1").contains("[Dev] title: Skipping night…"));
        // Twenty of the forty ticks in, the clock already reads 500 of day 1, which is 10500 of
        // the 12000 ticks from 14000 to 26000, so the timelapse runs faster in its first half than
        // in its second.
        assertTrue(g.run("tick 20", "status").contains("day 1, time 500,"));
        assertTrue(g.run("tick 20", "status").contains("day 1, time 2000,"));

        // A second game in its own subfolder reads a file that turns the mod off, so its lone
        // player in bed at night gets no skip.
        Game off = Game.start(dir.resolve("off"), "enabled = false\n", false);
        assertFalse(off.run("time 14000", "bed Dev", "tick 5").contains("title"));
    }

    @Test
    void nightSkipByVote() throws Exception {
        Game g = game(null);
        // One of two players in bed meets the default threshold, so with voting on by default the
        // other player is asked and shown a 10 s countdown.
        String prompt = g.run("join Alex", "time 13000", "bed Dev", "tick 1");
        assertTrue(prompt.contains("[Alex] chat: Dev wants to skip. Starts in 10s [Cancel](click: /onesleep stop)"), prompt);
        assertTrue(prompt.contains("[Alex] bossbar shown: Skip in 10s (yellow)"));
        assertTrue(g.run("wake Dev", "tick 1").contains("[Alex] chat: Skip canceled (threshold lost)"));
        g.run("bed Dev", "tick 1");
        // The countdown starts on the tick after the bed; 100 ticks on, half of its 200 ticks (10
        // s) have passed, hence 5s and 50%.
        assertTrue(g.run("tick 100", "status").contains("Alex: awake, bossbars [Skip in 5s 50%]"));
        // After 199 ticks nothing has started; the skip begins on tick 200 of the countdown.
        assertFalse(g.run("tick 99").contains("Skipping night"));
        assertTrue(g.run("tick 1").contains("[Alex] title: Skipping night…"));
    }

    @Test
    void singlePlayerSkipsWithoutCountdown() throws Exception {
        // With Dev the only player, the skip starts on the first tick and no vote message is sent,
        // even with voting on by default.
        String out = game(null).run("time 13000", "bed Dev", "tick 1");
        assertTrue(out.contains("[Dev] title: Skipping night…"));
        assertFalse(out.contains("wants to skip"));
    }

    @Test
    void skipWithoutVoteStartsAtOnce() throws Exception {
        // voteEnabled = false drops the 10 s countdown even with a second player online, and that
        // player sees the title at once.
        String out = game("voteEnabled = false\n").run("join Alex", "time 13000", "bed Dev", "tick 1");
        assertTrue(out.contains("[Alex] title: Skipping night…"));
        assertFalse(out.contains("wants to skip"));
    }

    @Test
    void cinematicSkip() throws Exception {
        Game g = game(null);
        String start = g.run("/onesleep duration 4", "time 13000", "bed Dev", "tick 1");
        assertTrue(start.contains("[Dev] bossbar shown: Skipping… (blue)"));
        assertTrue(start.contains("[Dev] title: Skipping night…"));
        assertTrue(sky(g.run("time 20000", "tick 1", "status")) < 15000, "the client plays the start payload's cinematic");
        assertTrue(g.run("tick 58", "status").contains("Dev: sleeping"));
        // Counting from the tick that started it, 60 of the 80 ticks have passed, so the bar reads
        // 75% and Dev is awake from this tick; at 59 Dev still slept.
        assertTrue(g.run("tick 1", "status").contains("Dev: awake, bossbars [Skipping… 75%]"));
        // Twenty more ticks complete the 80, landing on the default target of time 1000 on day 1
        // with clear weather and the sleeping gamerule back at 100.
        String end = g.run("tick 20", "status");
        assertTrue(end.contains("[Dev] title: Good morning!"));
        assertTrue(end.contains("day 1, time 1000, weather clear, playersSleepingPercentage 100"), end);
    }

    @Test
    void timelapseSkip() throws Exception {
        Game g = game(null);
        g.run("/onesleep mode timelapse", "/onesleep duration 2", "time 13000", "bed Dev", "tick 1");
        // At the halfway tick of this 2 s skip from 13000 the clock is at 23500, 10500 of the
        // 12000 ticks to go, the same 87.5 % share as the file-driven test; the sleeping gamerule
        // reads 101 while the skip runs.
        assertTrue(g.run("tick 20", "status").contains("day 0, time 23500, weather clear, playersSleepingPercentage 101"));
        String end = g.run("tick 20", "status");
        assertTrue(end.contains("[Dev] title: Good morning!"));
        assertTrue(end.contains("day 1, time 1000, weather clear, playersSleepingPercentage 100"), end);
    }

    @Test
    void thunderSkipShiftsTheSkyAndClearsTheWeather() throws Exception {
        Game g = game("clearThunderAfter = true\ndurationSeconds = 2\n");
        assertTrue(g.run("weather thunder", "time 6000", "bed Dev", "tick 1").contains("[Dev] title: Skipping thunder…"));
        String end = g.run("tick 40", "status");
        assertTrue(end.contains("[Dev] title: Thunder passed!"));
        // The clock ends 3001 past the 6000 set before the bed, over 41 ticks; RulesTest gets the
        // same 3001 shift over 21 ticks, so the skip's length does not change how far the clock
        // moves.
        assertTrue(end.contains("day 0, time 9001, weather clear"), end);
    }

    @Test
    void rainSkipByConsent() throws Exception {
        Game g = game("allowRainSkip = true\nclearRainAfter = true\nrequirePercentage = 100\ndurationSeconds = 1\n");
        // In daytime rain Dev's bed records a consent and Dev lies asleep, but one consent of two
        // is below the 100 percent asked.
        String consent = g.run("join Alex", "time 3000", "weather rain", "tick 1", "bed Dev", "status");
        assertTrue(consent.contains("[Dev] actionbar: Rain-skip consent registered."));
        assertTrue(consent.contains("Dev: sleeping"));
        assertFalse(g.run("tick 1").contains("wants to skip"), "one consent of two");
        assertTrue(g.run("bed Alex", "tick 1").contains("wants to skip"));
        // The 10 s countdown began on the tick of Alex's bed; 200 ticks on the rain skip starts,
        // and 20 more (1 s) end it with the rain cleared.
        assertTrue(g.run("tick 200").contains("[Alex] title: Skipping rain…"));
        String end = g.run("tick 20", "status");
        assertTrue(end.contains("[Alex] title: Rain stopped!"));
        assertTrue(end.contains("weather clear"), end);
    }

    @Test
    void consentCommand() throws Exception {
        Game g = game("allowRainSkip = true\n");
        g.run("join Alex", "time 3000", "weather rain");
        assertTrue(g.run("Dev /onesleep consent").contains("[Dev] actionbar: Rain-skip consent registered."));
        // A consent given by command counts like one given in bed: one of two meets the default
        // threshold.
        assertTrue(g.run("tick 1").contains("Dev wants to skip"));
        assertTrue(g.run("/onesleep consent").contains("[Server] error: Players only."));
    }

    @Test
    void stopCommandVetoesCancelsAndStops() throws Exception {
        Game g = game(null);
        g.run("join Alex", "join Bo", "time 13000", "bed Dev", "tick 1");
        // Percentages are rounded down: 1/3 shows 33 and 2/3 shows 66, where rounding to nearest
        // would give 67.
        assertTrue(g.run("Alex /onesleep stop").contains("[Dev] chat: Alex voted to cancel (1/3 = 33%)"));
        assertEquals("", g.run("Alex /onesleep stop", "tick 1"), "a second vote of the same player counts once");
        // Two votes of three reach the default veto share and the countdown bar goes, where one
        // vote did not.
        String veto = g.run("Bo /onesleep stop");
        assertTrue(veto.contains("[Dev] chat: Bo voted to cancel (2/3 = 66%)"));
        assertTrue(veto.contains("[Dev] bossbar hidden: Skip in 10s"));

        // Once a console start has a skip running, a single player's stop ends it at once instead
        // of counting as a vote.
        assertTrue(g.run("/onesleep start", "tick 1", "Bo /onesleep stop").contains("[Bo] title: Skip canceled"));
        assertTrue(g.run("Bo /onesleep stop").contains("[Bo] error: Nothing to stop."));

        // The file is replaced by one key and re-read; with vetoes off, one player's stop ends a
        // new countdown outright and Bo is told who did it.
        Files.writeString(g.configFile, "vetoEnabled = false\n");
        g.run("/onesleep checkconfig", "bed Dev", "tick 1");
        assertTrue(g.run("Alex /onesleep stop").contains("[Bo] chat: Skip canceled by Alex"));
    }

    @Test
    void startCommand() throws Exception {
        Game g = game(null);
        // A console start needs nobody in bed; a second start while it runs is refused.
        assertTrue(g.run("/onesleep start").contains("[Dev] title: Skipping night…"));
        assertTrue(g.run("/onesleep start").contains("[Server] error: Already running or pending."));
    }

    @Test
    void cancelCommandEndsCountdownAndSkip() throws Exception {
        Game g = game(null);
        g.run("join Alex", "join Bo", "time 13000", "bed Dev", "bed Alex", "bed Bo", "tick 1");
        String cancel = g.run("/onesleep cancel", "status");
        assertTrue(cancel.contains("[Bo] chat: Skip canceled by admin"));
        assertTrue(cancel.contains("Dev: awake, bossbars []"), cancel);
        // 300 ticks, longer than the 200-tick countdown, bring no skip, so the canceled countdown
        // does not come back.
        assertFalse(g.run("tick 300").contains("Skipping"));
        assertTrue(g.run("/onesleep cancel").contains("[Server] error: Nothing to cancel."));
        // A running skip ends with a title, where the canceled countdown gave only a chat line.
        assertTrue(g.run("/onesleep start", "tick 1", "/onesleep cancel").contains("[Bo] title: Skip canceled"));
    }

    @Test
    void requireCommandChangesTheThreshold() throws Exception {
        Game g = game(null);
        // With the threshold at 100 percent, Dev alone is one of two and not enough; the second
        // bed completes it.
        g.run("join Alex", "/onesleep require 100", "time 13000");
        assertFalse(g.run("bed Dev", "tick 1").contains("wants to skip"));
        assertTrue(g.run("bed Alex", "tick 1").contains("wants to skip"));
        // 101 is refused before the mod sees it, by the command argument's upper bound of 100.
        assertTrue(g.run("/onesleep require 101").contains("[Server] error: Integer must not be more than 100, found 101"));
    }

    @Test
    void durationCommandChangesTheLength() throws Exception {
        Game g = game(null);
        assertTrue(g.run("/onesleep duration 0").contains("[Server] error: Integer must not be less than 1, found 0"));
        // A 1 s skip is 20 ticks: started by command with no tick in between, it has not finished
        // after 19 and finishes on the 20th.
        g.run("/onesleep duration 1", "time 13000", "/onesleep start");
        assertFalse(g.run("tick 19").contains("Good morning!"));
        assertTrue(g.run("tick 1").contains("[Dev] title: Good morning!"));
    }

    @Test
    void checkconfigRereadsAndClampsTheFile() throws Exception {
        Game g = game(null);
        g.awaitConfig(t -> t.contains("msgFinishSubtitleRain"));
        Thread.sleep(1500); // lets the writes of the start land before the file is edited
        // 0 is below the allowed minimum; checkconfig re-reads it, and the saved file then holds
        // the clamped 1.
        Files.writeString(g.configFile, "durationSeconds = 0\n");
        String out = g.run("/onesleep checkconfig");
        assertTrue(out.contains("[Server] Config validated"));
        assertTrue(out.contains("[Dev] chat: [OneSleep] Config validated"));
        assertTrue(g.awaitConfig(t -> t.contains("durationSeconds = 1")).contains("durationSeconds = 1"));
        Files.delete(g.configFile);
        assertTrue(g.run("/onesleep checkconfig").contains("[Server] Config created defaults"));

        // The mode string lacks its closing quote, so the TOML cannot be parsed.
        String broken = "durationSeconds = 5\nmode = \"timelapse\n";
        Game b = Game.start(dir.resolve("broken"), broken, false);
        assertTrue(b.run("/onesleep checkconfig").contains("[Server] error: Config not loaded: onesleep.toml does not parse"));
        Thread.sleep(1500); // a write over the file would have landed by now
        assertEquals(broken, Files.readString(b.configFile), "the user's file is kept");
    }

    @Test
    void reloadCopiesTheFileIntoTheRunningSkip() throws Exception {
        Game g = game("mode = \"timelapse\"\n");
        g.run("/onesleep mode cinematic");
        assertTrue(g.run("/onesleep reload").contains("[Server] [OneSleep] Config reloaded."));
        // Toggling lands on CINEMATIC, so the reload brought back the file's timelapse over the
        // cinematic set by command.
        assertTrue(g.run("/onesleep mode toggle").contains("[OneSleep] Mode toggled to CINEMATIC"));
        Files.writeString(g.configFile, "mode = \"timelapse\n");
        assertTrue(g.run("/onesleep reload").contains("[Server] error: [OneSleep] onesleep.toml does not parse; nothing reloaded."));
    }

    @Test
    void modeCommands() throws Exception {
        Game g = game(null);
        assertTrue(g.run("/onesleep mode timelapse").contains("[Server] [OneSleep] Mode set to TIMELAPSE"));
        // Two ticks after a console start at 13000 the clock reads 13297, far beyond two ticks, so
        // the timelapse is running.
        assertTrue(g.run("time 13000", "/onesleep start", "tick 2", "status").contains("day 0, time 13297,"));
        assertTrue(g.run("/onesleep mode cinematic").contains("[OneSleep] Mode set to CINEMATIC"));
        assertTrue(g.run("/onesleep mode toggle").contains("[OneSleep] Mode toggled to TIMELAPSE"));
    }

    @Test
    void nonOpsHaveOnlyConsentAndStop() throws Exception {
        Game g = game(null);
        g.run("join Alex");
        // No node visible to Alex takes the word after "onesleep", so the dispatcher reports an
        // incorrect argument rather than an unknown command.
        for (String op : new String[] {"start", "cancel", "require 50", "duration 5", "checkconfig", "reload", "mode toggle"}) {
            assertTrue(g.run("Alex /onesleep " + op).contains("[Alex] error: Incorrect argument for command"), op);
        }
        assertTrue(g.run("Alex /onesleep consent").contains("[Alex] actionbar: Rain-skip consent registered."));
        assertTrue(g.run("Alex /onesleep stop").contains("[Alex] error: Nothing to stop."));
    }

    @Test
    void clientSkyCinematic() throws Exception {
        Game g = Game.start(dir, "mode = \"timelapse\"\ndurationSeconds = 1\n", true);
        String mid = g.run("time 13000", "/onesleep start", "tick 10", "status");
        assertTrue(sky(mid) > 20000 || sky(mid) <= 1000, "the sky runs forward to the target: " + mid);
        // Reaches the client singleton through the game's loader, so it is the game's copy and not
        // the test's.
        Object mc = g.call("net.minecraft.client.Minecraft", "getInstance");
        Object level = mc.getClass().getField("level").get(mc);
        // The server time is the number after the last "time " that is followed by a comma in the
        // status text.
        long server = Long.parseLong(mid.replaceAll("(?s).*time (\\d+),.*", "$1"));
        assertEquals(server, level.getClass().getMethod("getDayTime").invoke(level), "real client time put back after the frame");
        assertTrue(g.run("tick 10", "status").contains("day 1, time 1000,"));
        // Four ticks after the finish the server clock moves one per tick again and the sky
        // matches it.
        assertTrue(g.run("tick 4", "status").contains("day 1, time 1004, weather clear, playersSleepingPercentage 100, sky 1004"));
    }

    @Test
    void clientRainSkipOnServerWithoutTheMod() throws Exception {
        String rainyBed = "allowRainSkip = true\n";
        // Run with --server-without-mod, Dev's bed in rain gets a vote from the client side, which
        // also sends the consent command to the server.
        Game g = game(rainyBed, "--server-without-mod");
        String first = g.run("time 3000", "weather rain", "tick 1", "bed Dev");
        assertTrue(first.contains("[Dev] actionbar: Rain-skip vote registered"));
        assertTrue(first.contains("[Dev] actionbar: Rain-skip consent registered."), "the command ran on the server");
        // A new vote needs 20 ticks of game time since the last: after 19 ticks a second bed gets
        // none, after 20 it does.
        assertFalse(g.run("tick 19", "bed Dev").contains("vote registered"));
        assertTrue(g.run("tick 1", "bed Dev").contains("[Dev] actionbar: Rain-skip vote registered"));
        g.run("tick 100", "bed Dev");
        // Another world, whose game time is smaller than that of the last vote.
        Object server = g.call(Game.MAIN, "server");
        // Takes the first level the server lists and sets its private gameTime, declared in the
        // superclass of its class, back to 50.
        Object overworld = ((Iterable<?>) server.getClass().getMethod("getAllLevels").invoke(server)).iterator().next();
        Field gameTime = overworld.getClass().getSuperclass().getDeclaredField("gameTime");
        gameTime.setAccessible(true);
        gameTime.setLong(overworld, 50L);
        // With the clock behind the last vote, the 20-tick wait does not block the next vote.
        assertTrue(g.run("tick 1", "bed Dev").contains("[Dev] actionbar: Rain-skip vote registered"));

        Game withMod = Game.start(dir.resolve("mod"), rainyBed, false);
        // On a server with the mod the client adds no vote of its own.
        assertFalse(withMod.run("time 3000", "weather rain", "tick 1", "bed Dev").contains("vote registered"));
    }

    @Test
    void vanillaSleepingRule() throws Exception {
        // The class is looked up by name so the calls reach the copy in this game's loader, whose
        // static state the started game reads, not the test's own copy.
        String applier = VanillaGameruleApplier.class.getName();
        Game g = new Game(dir);
        // The setters run before start so the server finds these values when it starts.
        g.call(applier, "setVanillaMode", true);
        g.call(applier, "setPercent", 150);
        g.start(false);
        assertTrue(g.run("status").contains("playersSleepingPercentage 101"));
        g.call(applier, "setPercent", 30);
        // Applying to every level of the running server puts the new 30 in place.
        g.call(applier, "applyToAllLevels", g.call(Game.MAIN, "server"));
        assertTrue(g.run("status").contains("playersSleepingPercentage 30"));
    }
}
