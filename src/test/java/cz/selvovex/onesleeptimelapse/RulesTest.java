package cz.selvovex.onesleeptimelapse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, each path once. */
class RulesTest {
    @TempDir
    Path dir;

    @Test
    void configIsClampedSanitizedAndFilled() throws Exception {
        Game g = Game.start(dir, "mode = \" TimeLapse \"\ndurationSeconds = 900\nrequirePercentage = -5\nvetoPercentage = 0\n"
                + "targetTime = 30000\nuiTitles = false\n", false);
        // Each bad value comes back bounded: 900 s to 600, -5 to 0, a veto of 0 to 1, time 30000
        // to 23999, the padded mixed-case mode trimmed and lowercased, and keys left out filled
        // in.
        String file = g.awaitConfig(t -> t.contains("durationSeconds = 600"));
        for (String line : new String[] {"mode = \"timelapse\"", "durationSeconds = 600", "requirePercentage = 0",
                "vetoPercentage = 1", "targetTime = 23999", "uiTitles = false", "msgFinishSubtitleRain = \"\""}) {
            assertTrue(file.contains(line), line);
        }
        assertTrue(g.run("/onesleep mode toggle").contains("Mode toggled to CINEMATIC"));
    }

    @Test
    void thresholdRoundsUp() throws Exception {
        Game g = Game.start(dir, null, false);
        g.run("join Alex", "join Bo", "/onesleep require 50", "time 13000");
        assertFalse(g.run("bed Dev", "tick 1").contains("wants to skip"), "50% of 3 needs 2");
        assertTrue(g.run("bed Bo", "tick 1").contains("wants to skip"));
    }

    @Test
    void thunderBeatsNightAndNightBeatsRain() throws Exception {
        Game g = Game.start(dir, "allowRainSkip = true\ndurationSeconds = 1\n", false);
        assertTrue(g.run("weather thunder", "time 23000", "bed Dev", "tick 1").contains("Skipping thunder…"));
        assertTrue(g.run("tick 20", "status").contains("day 1, time 2001,"), "the shift wraps past midnight");
        // With rain and night both present, the bed starts a night skip.
        assertTrue(g.run("weather rain", "tick 1", "time 13000", "bed Dev", "tick 1").contains("Skipping night…"));
    }

    @Test
    void consentExpiresOutsideACountdown() throws Exception {
        Game g = Game.start(dir, "allowRainSkip = true\nrequirePercentage = 100\n", false);
        // Dev's consent is 240 ticks old when Alex consents, too old to count with no countdown
        // running; a fresh one from Dev completes the 100 percent.
        g.run("join Alex", "time 3000", "weather rain", "Dev /onesleep consent", "tick 240", "Alex /onesleep consent");
        assertFalse(g.run("tick 1").contains("wants to skip"));
        assertTrue(g.run("Dev /onesleep consent", "tick 1").contains("wants to skip"));
    }

    @Test
    void timelapseEasesForwardAFullDayAndLandsExactly() throws Exception {
        Game g = Game.start(dir, "mode = \"timelapse\"\ndurationSeconds = 1\n", false);
        // Starting at 1000 with the default target of 1000, the skip runs a full 24000 ticks;
        // halfway it is 21000 along (87.5 %), at 22000.
        assertTrue(g.run("time 1000", "/onesleep start", "tick 10", "status").contains("day 0, time 22000,"));
        assertTrue(g.run("tick 10", "status").contains("day 1, time 1000,"));
    }

    @Test
    void skyWaitsForTheServerThenGivesUpAfterThreeSeconds() throws Exception {
        Game g = Game.start(dir, null, false);
        String waiting = g.run("time 13000", "/onesleep start", "tick 2", "/onesleep stop", "tick 2", "status");
        // After the console stop the server clock ticks normally, 13000 plus four, while the
        // client sky stays on the 1000 target.
        assertTrue(waiting.contains("time 13004,") && waiting.contains("sky 1000"), waiting);
        // Real time, not ticks, ends the wait: after 3.1 s the sky follows the server again.
        Thread.sleep(3100);
        assertTrue(g.run("tick 3", "status").contains("time 13007, weather clear, playersSleepingPercentage 100, sky 13007"));
    }

    @Test
    void payloadsSurviveTheirCodecs() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        var start = new OneSleepNetwork.StartTimelapsePayload(240, 23999, 0);
        OneSleepNetwork.StartTimelapsePayload.STREAM_CODEC.encode(buf, start);
        assertEquals(start, OneSleepNetwork.StartTimelapsePayload.STREAM_CODEC.decode(buf));
        // The decoder must take every byte the encoder wrote.
        assertEquals(0, buf.readableBytes());
        OneSleepNetwork.StopTimelapsePayload.STREAM_CODEC.encode(buf, new OneSleepNetwork.StopTimelapsePayload());
        assertEquals(0, buf.readableBytes(), "stop carries no data");
    }
}
