/*
 * Runs traffic scenarios through whole servers and checks modem_message lines and error counts.
 * The tests cover who may edit a station through the Lua chunkless API, rate and count limits on
 * saving, the wired backbone across an unloaded chunk, wireless backhaul between stations of one
 * group, and Ender and normal modem range overrides. Several tests edit a config file between
 * script lines and wait ticks before the next step so the reload takes effect.
 */
package com.lorvivik.ccbackbone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Lua station API, the wired backbone, wireless backhaul between stations and the Ender range rules. */
class TrafficJobsTest {
    @TempDir Path dir;

    /**
     * Builds a computer with a wireless modem on top facing down; modem picks normal or advanced,
     * and scripts use side "up".
     */
    private static List<String> radio(int x, int y, String modem) {
        return List.of("setblock " + x + " " + y + " 0 computercraft:computer_normal",
                "setblock " + x + " " + (y + 1) + " 0 computercraft:wireless_modem_" + modem + "[facing=down]");
    }

    @Test
    void getStationShowsWhoMayEdit() {
        // The first call sees no viewer. After ann opens the screen, the second call may edit.
        // After bob opens it too, two players are viewing and editing is refused again, which
        // explains one canEdit = true and two reasons.
        String out = Script.run(dir, radio(0, 64, "normal"), "player add ann 2 64 0", "player add bob 3 64 0", "tick step 20",
                "computer 0 64 0 chunkless.getStation()", "screen open ann 0 64 0", "tick step 20", "computer 0 64 0 chunkless.getStation()",
                "screen open bob 0 64 0", "tick step 20", "computer 0 64 0 chunkless.getStation()");
        assertTrue(out.contains("canEdit = false, dimension = \"minecraft:overworld\", group = \"public\", maxStationsPerPlayer = 128, "
                + "name = \"station_0\", ports = 0, reason = \"Open this computer locally with only one player viewing it\", registered = false"), out);
        assertEquals(1, Script.count(out, "canEdit = true"), out);
        assertEquals(2, Script.count(out, "reason = \"Open this computer locally"), out);
    }

    @Test
    void saveAndRemoveStationFollowOwnerRateAndLimits() {
        // Saving north2 right after north is refused by the rate limit, and after 20 ticks it is
        // accepted. With the limit edited down to 1, ann's second computer is refused. Saving
        // byop, the first remove and the last step's refusal complete the sequence. The last
        // refusal is the third and final error.
        String out = Script.run(dir, radio(0, 64, "normal"), radio(6, 64, "normal"), "player add ann 2 64 0", "player add op 5 64 0 op",
                "tick step 20", "screen open ann 0 64 0", "computer 0 64 0 chunkless.saveStation(\"north\", \"hub\")",
                "computer 0 64 0 chunkless.saveStation(\"north2\", \"hub\")", "tick step 20",
                "computer 0 64 0 chunkless.saveStation(\"north2\", \"hub\")", "chunkless relay list",
                (Runnable) () -> ServerJobsTest.edit(dir.resolve("config/cc-backbone-terminal.toml"), "maxStationsPerPlayer = 128", "maxStationsPerPlayer = 1"),
                "tick step 20", "screen open ann 6 64 0", "computer 6 64 0 chunkless.saveStation(\"south\", \"hub\")",
                "screen close ann", "screen open op 0 64 0", "computer 0 64 0 chunkless.saveStation(\"byop\", \"hub\")",
                "tick step 20", "computer 0 64 0 chunkless.removeStation()", "tick step 20", "computer 0 64 0 chunkless.removeStation()");
        assertTrue(out.contains("ERROR: Wait a second before changing this station again"), out);
        assertTrue(out.contains("north2 [hub] minecraft:overworld [0, 64, 0], ports=1"), out);
        assertTrue(out.contains("ERROR: Your station limit has been reached"), out);
        assertTrue(out.contains("ERROR: This computer is not registered"), out);
        assertEquals(3, Script.count(out, "ERROR:"), out);
    }

    @Test
    void wiredBackboneDeliversOnceThroughAnUnloadedChunk() {
        // The modem cables sit at x 9 and x 40, so the computer at 41 listens on "west" and the
        // one at 8 sends on "east". The "loaded" delivery carries 31, the gap between those
        // modems. After the chunk at x 20 is unloaded, the table still arrives once, with nil
        // distance.
        String out = Script.run(dir, Script.cable(8, 41), "tick step 60", "computer 41 64 0 west.open(5)", "computer 41 64 0 west.open(65534)",
                "computer 8 64 0 east.transmit(5, 6, \"loaded\")", "tick step 10", "chunk unload 20 64 0", "tick step 60",
                "computer 8 64 0 east.transmit(5, 6, {text=\"unloaded\"})", "computer 8 64 0 east.transmit(65534, 6, \"gps\")",
                "computer 8 64 0 east.transmit(5, 6, \"" + "x".repeat(40_000) + "\")", "tick step 10", "chunkless status",
                (Runnable) () -> ServerJobsTest.edit(dir.resolve("config/cc-backbone-network.toml"), "enabled = true", "enabled = false"),
                "tick step 60", "computer 8 64 0 east.transmit(5, 6, \"disabled\")", "tick step 10");
        // A 40,000-character string and the GPS channel 65534 are not delivered. The status line
        // counts two delivery attempts, one duplicate suppressed and one rejection.
        assertEquals(1, Script.count(out, "modem_message \"west\" 5 6 \"loaded\" 31"), out);
        assertEquals(1, Script.count(out, "modem_message \"west\" 5 6 {text = \"unloaded\"} nil"), out);
        assertTrue(out.contains("deliveryAttempts=2, duplicatesSuppressed=1, rejected=1,"), out);
        // After the network config is switched off, "disabled" never arrives.
        assertTrue(!out.contains("modem_message \"west\" 65534") && !out.contains("modem_message \"west\" 5 6 \"disabled\""), out);
    }

    @Test
    void stationsOfOneGroupCarryWirelessTrafficBeyondRange() {
        // s1 and s2 share group hub 120 blocks apart, and s3 sits in group other. Normal modems at
        // -30, 150 and 270 act as clients, and exactly one of the listeners at 150 and 270
        // receives "far".
        String out = Script.run(dir, radio(0, 64, "advanced"), radio(120, 64, "advanced"), radio(240, 64, "advanced"),
                "chunkless relay addat s1 hub 0 64 0", "chunkless relay addat s2 hub 120 64 0", "chunkless relay addat s3 other 240 64 0",
                radio(-30, 64, "normal"), radio(150, 64, "normal"), radio(270, 64, "normal"), "tick step 60",
                "computer 150 64 0 up.open(7)", "computer 270 64 0 up.open(7)", "computer -30 64 0 up.transmit(7, 7, \"far\")", "tick step 20");
        assertEquals(1, Script.count(out, "modem_message \"up\" 7 7 \"far\""), out);
        assertTrue(out.contains("[computer 4] modem_message"), out);
    }

    @Test
    void enderRangeFollowsTheConfigs() {
        Path radio = dir.resolve("config/cc-backbone-radio.toml");
        // Advanced modems at 0, 128 and 150 show the default Ender range reaching 128 but not 150,
        // and a 160 override then reaches 150. Normal modems 100 apart cannot talk until
        // normalRangeOverride is set to 100, and then the message arrives at distance 100.
        String out = Script.run(dir, radio(0, 64, "advanced"), radio(128, 64, "advanced"), radio(150, 64, "advanced"), "tick step 5",
                "computer 128 64 0 up.open(1)", "computer 150 64 0 up.open(1)", "computer 0 64 0 up.transmit(1, 1, \"a\")",
                (Runnable) () -> ServerJobsTest.edit(radio, "enderRangeOverride = -1.0", "enderRangeOverride = 160.0"), "tick step 5",
                "computer 0 64 0 up.transmit(1, 1, \"c\")", radio(1000, 64, "normal"), radio(1100, 64, "normal"), "tick step 5",
                "computer 1100 64 0 up.open(1)", "computer 1000 64 0 up.transmit(1, 1, \"d\")",
                (Runnable) () -> ServerJobsTest.edit(radio, "normalRangeOverride = -1.0", "normalRangeOverride = 100.0"), "tick step 5",
                "computer 1000 64 0 up.transmit(1, 1, \"e\")");
        assertTrue(out.contains("[computer 1] modem_message \"up\" 1 1 \"a\" 128") && !out.contains("[computer 2] modem_message \"up\" 1 1 \"a\""), out);
        assertTrue(out.contains("[computer 2] modem_message \"up\" 1 1 \"c\" 150"), out);
        assertTrue(!out.contains("modem_message \"up\" 1 1 \"d\"") && out.contains("[computer 4] modem_message \"up\" 1 1 \"e\" 100"), out);
    }
}
