package com.lorvivik.radiosilence;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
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
                "tick step 40", "chunkless status");
        var out = new ByteArrayOutputStream();
        Server.run(dir, new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true, StandardCharsets.UTF_8));
        String text = out.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("radiosilence, ccbackbone]") || text.contains("ccbackbone, radiosilence]"), text);
        assertTrue(text.contains("; waterline: acousticStations=1, contacts=1, nativeRoutes=true, names=[sonar]"), text);
        assertTrue(text.contains("; waterline: acousticStations=0, contacts=1, nativeRoutes=true, names=[]"), text);
    }
}
