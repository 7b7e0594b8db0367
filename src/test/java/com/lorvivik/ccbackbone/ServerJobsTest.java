/*
 * Runs whole-server scenarios and checks their console output. The scenarios cover startup
 * readiness, config files written under config/ and reloaded while running, the operator-only
 * status command under both names, the survey radius limit, the wired node count after block
 * changes, and the world data under world/data. The persistence test runs the server twice in one
 * folder, then hand-writes data files with another schema and expects each to be refused. edit is
 * a plain text replace used by the other test classes to change a config value between script
 * lines.
 */
package com.lorvivik.ccbackbone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server start, config files, the status and survey commands, the cable survey and saving the world. */
class ServerJobsTest {
    @TempDir Path dir;

    @Test
    void startsWithTheModAndReportsLiveStatus() {
        // Status before any tick reports ready=false. After 40 ticks it reports ready=true with no
        // wired nodes and no waterline field.
        String out = Script.run(dir, "chunkless status", "tick step 40", "chunkless status");
        assertTrue(out.contains("ready=false") && out.contains("ready=true, wiredNodes=0") && !out.contains("waterline"), out);
    }

    @Test
    void configFilesAreWrittenAndAChangeIsReloadedWhileRunning() {
        Path terminal = dir.resolve("config/cc-backbone-terminal.toml");
        // The terminal config is switched off between the two getStation calls. The changed reason
        // after 20 ticks shows the file was reloaded without a restart.
        String out = Script.run(dir, "setblock 0 64 0 computercraft:computer_normal", "tick step 2",
                "computer 0 64 0 chunkless.getStation()", (Runnable) () -> edit(terminal, "enabled = true", "enabled = false"),
                "tick step 20", "computer 0 64 0 chunkless.getStation()");
        assertTrue(out.contains("reason = \"Open this computer locally") && out.contains("reason = \"Terminal setup is disabled"), out);
    }

    @Test
    void statusIsForOperatorsUnderBothNames() {
        // Only ann is an operator. The console's two calls and ann's call give three identical
        // ready= lines, and bob gets the unknown command error instead.
        String out = Script.run(dir, "player add bob 0 64 0", "player add ann 0 64 0 op", "tick step 40",
                "chunkless status", "ccbackbone status", "execute as bob run chunkless status", "execute as ann run ccbackbone status");
        String[] lines = out.lines().filter(l -> l.startsWith("ready=")).toArray(String[]::new);
        assertEquals(3, lines.length, out);
        assertTrue(lines[0].equals(lines[1]) && lines[1].equals(lines[2]), out);
        assertTrue(out.contains("> execute as bob run chunkless status\nERROR: Unknown or incomplete command"), out);
    }

    @Test
    void surveyCountsOnlyLoadedChunksWithinItsRadius() {
        // Stone is placed at x 16, 40 and 90, and the chunk holding x 40 is then unloaded. Radius
        // 1 queues one loaded chunk and radius 32 queues two. 33 is refused as above the maximum
        // of 32.
        String out = Script.run(dir, "setblock 16 64 0 minecraft:stone", "setblock 40 64 0 minecraft:stone", "chunk unload 40 64 0",
                "setblock 90 64 0 minecraft:stone", "chunkless survey 1", "chunkless survey 32", "chunkless survey 33");
        assertTrue(out.contains("> chunkless survey 1\nQueued 1 already-loaded"), out);
        assertTrue(out.contains("> chunkless survey 32\nQueued 2 already-loaded"), out);
        assertTrue(out.contains("Integer must not be more than 32, found 33"), out);
    }

    @Test
    void placedAndBrokenCablesShowInWiredNodes() {
        // A cable, a full-block wired modem and a cable give three nodes. Replacing the modem with
        // air leaves the two cables.
        String out = Script.run(dir, "setblock 0 64 0 computercraft:cable", "setblock 1 64 0 computercraft:wired_modem_full",
                "setblock 2 64 0 computercraft:cable", "tick step 30", "chunkless status", "setblock 1 64 0 minecraft:air",
                "tick step 30", "chunkless status");
        assertTrue(out.contains("wiredNodes=3,") && out.contains("wiredNodes=2,"), out);
    }

    @Test
    void savedTopologyAndBlocksSurviveARestartAndAnotherSchemaIsRefused() throws IOException {
        // cable(0, 6) places five cable blocks at x 1..5. A wireless modem at z 1 faces north
        // toward the computer at the origin, so station base gets one wired and one wireless port.
        Script.run(dir, Script.cable(0, 6), "setblock 0 64 1 computercraft:wireless_modem_normal[facing=north]",
                "tick step 30", "chunkless relay addat base hub 0 64 0");
        // A second run in the same folder must still show the five nodes, the station and its two
        // ports.
        String out = Script.run(dir, "tick step 30", "chunkless status", "chunkless relay list");
        assertTrue(out.contains("wiredNodes=5, stations=1") && out.contains("base [hub] minecraft:overworld [0, 64, 0], ports=2"), out);
        // The hand-built file puts schema 2 inside a "data" compound, and the server must refuse
        // it with an unknown schema message.
        var data = new CompoundTag();
        data.putInt("schema", 2);
        var file = new CompoundTag();
        file.put("data", data);
        NbtIo.write(file, dir.resolve("world/data/cc_backbone.dat"));
        assertTrue(Script.run(dir, "chunkless status").contains("Unknown CC: Chunkless data schema"));
        // The main file is deleted first, so the next refusal can only come from the portal data
        // file.
        Files.delete(dir.resolve("world/data/cc_backbone.dat"));
        NbtIo.write(file, dir.resolve("world/data/cc_backbone_portals.dat"));
        assertTrue(Script.run(dir, "chunkless status").contains("Unknown CC: Chunkless portal data schema"));
    }

    /**
     * String.replace changes every occurrence, and the file is left unchanged when from does not
     * occur. I/O failures are rethrown unchecked so Runnable lambdas can call this.
     */
    static void edit(Path file, String from, String to) {
        try {
            Files.writeString(file, Files.readString(file).replace(from, to));
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }
}
