/*
 * Drives whole server runs through portal scenarios and checks the console text they print.
 * netherPortal and ender return command lists that Script.run splices into the input in place. The
 * first test learns three links by moving a player and a pig through Nether and End portals, then
 * changes the world spawn and breaks a portal block before listing again. The second sends Ender
 * modem traffic across a learned link and switches cross-dimension traffic off mid-run through the
 * config file. It then starts fresh runs in the same folder, which read the saved links back
 * before one is forgotten by id.
 */
package com.lorvivik.ccbackbone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Portal links: learned from Nether and End trips, listed, forgotten, used by Ender modems and saved. */
class PortalJobsTest {
    @TempDir Path dir;

    /**
     * Six setblock commands fill a portal two wide and three tall: x 0..1, y 64..66, z 0.
     */
    private static List<String> netherPortal() {
        List<String> lines = new ArrayList<>();
        for (int y = 64; y <= 66; y++) for (int x = 0; x <= 1; x++) lines.add("setblock " + x + " " + y + " 0 minecraft:nether_portal");
        return lines;
    }

    /**
     * A computer at y 64 with an advanced wireless modem on top facing down, so scripts address it
     * as side "up" of the computer at that spot.
     */
    private static List<String> ender(String dimension, int x, int z) {
        return List.of("execute in " + dimension + " run setblock " + x + " 64 " + z + " computercraft:computer_normal",
                "execute in " + dimension + " run setblock " + x + " 65 " + z + " computercraft:wireless_modem_advanced[facing=down]");
    }

    @Test
    void portalTripsAreLearnedListedAndDropped() {
        // The listing before any trip gives the empty message asserted below. After the world
        // spawn is set and block 0 66 0 is cleared, the last listing keeps only the overworld End
        // portal link. Forgetting "nope" must fail.
        String out = Script.run(dir, "chunkless portal list", netherPortal(), "player add ann 0 64 3", "tp ann 0 64 0",
                "setblock 100 64 100 minecraft:end_portal", "summon pig 100 64 100", "tick step 5",
                "execute in minecraft:the_end run setblock 5 50 5 minecraft:end_portal", "execute in minecraft:the_end run tp pig1 5 50 5",
                "execute in minecraft:the_end run tp ann 5 50 5", "tick step 5", "chunkless portal list", "setworldspawn 50 64 50",
                "setblock 0 66 0 minecraft:air", "tick step 5", "chunkless portal list", "chunkless portal forget nope");
        assertTrue(out.contains("No portal links recorded. Use a portal once to learn its destination."), out);
        // The search starts at index 30, past the first listing's echo, so first holds the second
        // listing up to the setworldspawn echo.
        String first = out.substring(out.indexOf("> chunkless portal list", 30), out.indexOf("> setworldspawn"));
        assertEquals(3, Script.count(first, " <-> "), first);
        assertTrue(first.contains("NETHER minecraft:overworld (0, 64, 0) <-> NETHER minecraft:the_nether (0, 64, 0)")
                && first.contains("END minecraft:overworld (100, 64, 100) <-> ARRIVAL minecraft:the_end (100, 49, 0)")
                && first.contains("ARRIVAL minecraft:overworld (0, -64, 0) <-> END minecraft:the_end (5, 50, 5)"), first);
        // The text from the third listing's echo to the end also takes in the error from
        // forgetting the unknown id.
        String last = out.substring(out.lastIndexOf("> chunkless portal list"));
        assertEquals(1, Script.count(last, " <-> "), last);
        assertTrue(last.contains("END minecraft:overworld") && last.contains("ERROR: Unknown portal link"), last);
    }

    @Test
    void enderModemsTalkThroughALearnedPortalAndLinksAreSavedAndForgotten() {
        // Each dimension gets an Ender computer at (3, 5), and the Nether gets a second one at
        // (20, 20). Both Nether computers open channel 2. The config edit runs only when the
        // server reads past the preceding line, and the 20 ticks after it give time for the reload
        // before "closed" is sent.
        String out = Script.run(dir, netherPortal(), "player add ann 0 64 3", "tp ann 0 64 0", "tick step 5",
                ender("minecraft:overworld", 3, 5), ender("minecraft:the_nether", 3, 5), ender("minecraft:the_nether", 20, 20), "tick step 20",
                "execute in minecraft:the_nether run computer 3 64 5 up.open(2)", "execute in minecraft:the_nether run computer 20 64 20 up.open(2)",
                "computer 3 64 5 up.transmit(2, 2, \"through\")", "tick step 5",
                (Runnable) () -> ServerJobsTest.edit(dir.resolve("config/cc-backbone.toml"), "allowCrossDimension = true", "allowCrossDimension = false"),
                "tick step 20", "computer 3 64 5 up.transmit(2, 2, \"closed\")", "tick step 5");
        // Exactly one of the two listening Nether computers receives "through". The nil distance
        // is part of the expected text.
        assertEquals(1, Script.count(out, "modem_message \"up\" 2 2 \"through\" nil"), out);
        assertTrue(out.contains("[computer 1] modem_message"), out);
        assertTrue(out.contains("> tick step 5") && !out.contains("modem_message \"up\" 2 2 \"closed\""), out);
        // The file is switched back between runs, so the next runs in this folder allow
        // cross-dimension traffic again.
        ServerJobsTest.edit(dir.resolve("config/cc-backbone.toml"), "allowCrossDimension = false", "allowCrossDimension = true");
        String again = Script.run(dir, "tick step 5", "chunkless portal list");
        // 24 is the length of "> chunkless portal list\n". The id is the text after that echo up
        // to the first colon on the first listed link.
        String id = again.substring(again.indexOf("> chunkless portal list\n") + 24).split(":")[0];
        // A third run forgets the link read back from disk. The listing right after "CC: Chunkless
        // updated." must then be empty.
        String forgotten = Script.run(dir, "tick step 5", "chunkless portal forget " + id, "chunkless portal list");
        assertTrue(forgotten.contains("CC: Chunkless updated.\n> chunkless portal list\nNo portal links recorded."), forgotten);
    }
}
