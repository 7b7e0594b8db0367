package com.lorvivik.radiosilence;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

/** The companion mod: with its stand-in loaded, the mod's public calls answer live and its hooks are used. */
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
                    // pos is 0 only on the first read, which SequenceInputStream makes once the
                    // first script is used up, so the config changes mid-run.
                    if (pos == 0) Files.writeString(file, Files.readString(file).replace("enabled = true", "enabled = false"));
                } catch (IOException failed) {
                    throw new UncheckedIOException(failed);
                }
                return super.read(buffer, offset, length);
            }
        };
        String text = run(dir, new SequenceInputStream(input(script), disabled));
        assertTrue(text.contains("; waterline: acousticStations=1, contacts=1, nativeRoutes=true, names=[sonar]"), text);
        assertTrue(text.contains("; waterline: acousticStations=0, contacts=1, nativeRoutes=true, names=[]"), text);
        assertTrue(text.contains("; waterline: acousticStations=0, contacts=0, nativeRoutes=false, names=[]"), text);
    }

    @Test
    void waterOnTheLineKeepsStationsApart(@TempDir Path dir) {
        for (boolean water : new boolean[] { true, false }) {
            // Sender and receiver are each in reach of one station only, so only the station-to-station link carries a message.
            String script = String.join("\n", "setblock 0 64 0 computercraft:computer_normal",
                    "setblock 0 65 0 computercraft:wireless_modem_advanced[facing=down]", "setblock 100 64 0 computercraft:computer_normal",
                    "setblock 100 65 0 computercraft:wireless_modem_advanced[facing=down]", water ? "setblock 50 66 0 minecraft:water" : "",
                    String.join("\n", IntStream.rangeClosed(-3, 8).mapToObj(x -> "chunk load " + 16 * x + " 64 0").toList()),
                    "setblock -40 64 0 computercraft:computer_normal", "setblock -40 65 0 computercraft:wireless_modem_normal[facing=down]",
                    "setblock 140 64 0 computercraft:computer_normal", "setblock 140 65 0 computercraft:wireless_modem_normal[facing=down]",
                    "chunkless relay addat a net 0 64 0", "chunkless relay addat b net 100 64 0", "tick step 60", "computer 140 64 0 up.open(1)",
                    "computer -40 64 0 up.transmit(1, 1, \"msg\")", "tick step 20");
            String text = run(dir.resolve("water-" + water), input(script));
            assertEquals(!water, text.contains("modem_message \"up\" 1 1 \"msg\" nil"), text);
        }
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
