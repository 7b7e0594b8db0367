/*
 * Runs the relay station and Lua keepalive commands against a shared world and checks the console
 * listings and refusals. WORLD holds three computers: one with a wireless modem, one with a wired
 * cable modem and one with no modem. It also adds operator ann looking at the wired computer,
 * which the player forms of the commands act on. The keepalive test fills the 16-computer limit,
 * checks which chunks are forced, and restarts in the same folder to see the registrations and
 * forced chunks restored.
 */
package com.lorvivik.ccbackbone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Relay stations and Lua keepalive anchors, added, listed and removed from the console and as players. */
class StationJobsTest {
    @TempDir Path dir;

    /**
     * The modem at x 11 faces west onto the computer at x 10, and the cable at z 21 faces north
     * onto the advanced computer at z 20. ann stands at 17 64 17 and looks at that advanced
     * computer.
     */
    private static final List<String> WORLD = List.of("setblock 10 64 10 computercraft:computer_normal",
            "setblock 11 64 10 computercraft:wireless_modem_normal[facing=west]", "setblock 20 64 20 computercraft:computer_advanced",
            "setblock 20 64 21 computercraft:cable[modem=north]", "setblock 30 64 30 computercraft:computer_normal",
            "player add ann 17 64 17 op", "player look ann 20 64 20");

    @Test
    void relaysAreRegisteredListedAndRemovedWithTheirRefusals() {
        // The refusals come in order. north at 30 64 30 is a duplicate name, other at 10 64 10 is
        // a computer already registered, and 49 letters exceed the 48-character limit. bare at 30
        // 64 30 has no modem, 9 64 10 is not a computer, the console has no player for "relay
        // add", and the second remove of north finds no station.
        String out = Script.run(dir, WORLD, "chunkless relay addat north hub 10 64 10", "execute as ann run chunkless relay add wired",
                "chunkless relay list", "chunkless relay addat north hub 30 64 30", "chunkless relay addat other hub 10 64 10",
                "chunkless relay addat " + "n".repeat(49) + " hub 30 64 30",
                "chunkless relay addat bare hub 30 64 30", "chunkless relay addat stone hub 9 64 10", "chunkless relay add x",
                "chunkless relay remove north", "chunkless relay remove north", "chunkless relay list");
        assertTrue(out.contains("north [hub] minecraft:overworld [10, 64, 10], ports=1\nwired [public] minecraft:overworld [20, 64, 20], ports=1"), out);
        for (String refusal : new String[] { "Station name already exists", "This computer is already registered",
                "Names/groups must use 1-48", "Attach a wired, wireless or water-facing acoustic modem",
                "Target must be a loaded stationary CC computer", "A player is required", "Unknown station" })
            assertTrue(out.contains("ERROR: " + refusal), refusal + "\n" + out);
        // The stop message appears once the script's input runs out, so the final listing must be
        // the last command output.
        assertTrue(out.endsWith("> chunkless relay list\nwired [public] minecraft:overworld [20, 64, 20], ports=1\nStopped; the world is saved.\n"), out);
    }

    @Test
    void keepaliveForcesChunksUpToSixteenAndSurvivesARestart() {
        // Seventeen computers sit 32 blocks apart from x 100, each added as a keepalive from the
        // console.
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 17; i++) many.addAll(List.of("setblock " + (100 + 32 * i) + " 64 0 computercraft:computer_normal",
                "chunkless keepalive addat " + (100 + 32 * i) + " 64 0"));
        // ann's keepalive at 20 64 20 plus 15 of the 17 console ones reach the limit of 16, and
        // the last two are refused. Unloading 20 64 20 fails while chunk [1, 1] is forced, and 10
        // 64 10 is refused because it is a native relay.
        String out = Script.run(dir, WORLD, "chunkless relay addat north hub 10 64 10", "chunkless keepalive addat 10 64 10",
                "execute as ann run chunkless keepalive add", "chunkless keepalive list", "chunk unload 20 64 20", many,
                "execute as ann run chunkless keepalive remove", "chunk list");
        assertTrue(out.contains("ERROR: Remove this computer's native relay registration"), out);
        assertTrue(out.contains("> chunkless keepalive list\nminecraft:overworld [20, 64, 20]\n"), out);
        assertTrue(out.contains("ERROR: Chunk [1, 1] is forced and stays loaded"), out);
        assertTrue(out.contains("ERROR: At most 16 Lua keepalive computers are allowed"), out);
        String forced = out.substring(out.lastIndexOf("forced"));
        // The forced chunk list is read after ann's removal, so [1, 1] must be gone while chunk
        // [6, 0] from x 100 stays.
        assertTrue(forced.contains("[6, 0]") && forced.contains("[34, -1]") && !forced.contains("[1, 1]"), out);
        String again = Script.run(dir, "chunk list", "chunkless keepalive list");
        // 16 minus ann's removed entry leaves 15 keepalives after the restart.
        assertEquals(15, Script.count(again.substring(again.indexOf("> chunkless keepalive list")), "minecraft:overworld"), again);
        assertTrue(again.substring(again.indexOf("forced")).contains("[34, 0]"), again);
    }
}
