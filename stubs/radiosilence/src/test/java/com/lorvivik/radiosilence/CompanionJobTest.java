package com.lorvivik.radiosilence;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

/** J22: with the companion stand-in loaded, the mod's public calls answer live and its hooks are used. */
class CompanionJobTest {
    @Test
    void acousticStationsAndWaterHooksGoThroughTheCompanion(@TempDir Path dir) {
        String script = String.join("\n", "setblock 10 64 10 computercraft:computer_normal",
                "setblock 11 64 10 radiosilence:acoustic_modem[facing=east]", "setblock 12 64 10 minecraft:water", "tick step 20",
                "chunkless relay addat sonar hub 10 64 10", "tick step 40", "chunkless status", "setblock 12 64 10 minecraft:air",
                "tick step 40", "chunkless status\n");
        // Routing is switched off while the server runs, then the station is removed: no stale contact stays.
        InputStream disabled = new ByteArrayInputStream("tick step 1\nchunkless relay remove sonar\ntick step 1\nchunkless status"
                .getBytes(StandardCharsets.UTF_8)) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                try {
                    Path file = dir.resolve("config/cc-backbone-network.toml");
                    if (pos == 0) Files.writeString(file, Files.readString(file).replace("enabled = true", "enabled = false"));
                } catch (IOException failed) {
                    throw new UncheckedIOException(failed);
                }
                return super.read(buffer, offset, length);
            }
        };
        String text = run(dir, new SequenceInputStream(input(script), disabled));
        assertTrue(text.contains("radiosilence, ccbackbone]") || text.contains("ccbackbone, radiosilence]"), text);
        assertTrue(text.contains("; waterline: acousticStations=1, contacts=1, nativeRoutes=true, names=[sonar]"), text);
        assertTrue(text.contains("; waterline: acousticStations=0, contacts=1, nativeRoutes=true, names=[]"), text);
        assertTrue(text.contains("; waterline: acousticStations=0, contacts=0, nativeRoutes=false, names=[]"), text);
    }

    @Test
    void waterOnTheLineKeepsStationsApart(@TempDir Path dir) {
        String script = String.join("\n", "setblock 0 64 0 computercraft:computer_normal",
                "setblock 0 65 0 computercraft:wireless_modem_advanced[facing=down]", "setblock 60 64 0 computercraft:computer_normal",
                "setblock 60 65 0 computercraft:wireless_modem_advanced[facing=down]", "setblock 30 65 0 minecraft:water", "setblock 30 66 0 minecraft:water",
                "chunk load -10 64 0", "chunk load 40 64 0", "chunk load 70 64 0", "setblock -20 64 0 computercraft:computer_normal", "setblock -20 65 0 computercraft:wireless_modem_normal[facing=down]",
                "setblock 80 64 0 computercraft:computer_normal", "setblock 80 65 0 computercraft:wireless_modem_normal[facing=down]",
                "chunkless relay addat a net 0 64 0", "chunkless relay addat b net 60 64 0", "tick step 60", "computer 80 64 0 up.open(1)",
                "computer -20 64 0 up.transmit(1, 1, \"wet\")", "tick step 20", "setblock 30 65 0 minecraft:air", "setblock 30 66 0 minecraft:air", "tick step 60",
                "computer -20 64 0 up.transmit(1, 1, \"dry\")", "tick step 20");
        String text = run(dir, input(script));
        assertTrue(!text.contains("\"wet\" nil") && text.contains("modem_message \"up\" 1 1 \"dry\" nil"), text);
    }

    private static InputStream input(String script) {
        return new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8));
    }

    private static String run(Path dir, InputStream input) {
        var out = new ByteArrayOutputStream();
        Server.run(dir, input, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }
}
