// The stand-in host's config loader: reads the registered TOML config files and reloads them when they change.
package standin;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Loads each config from {@code <configFolder>/<fileName>}, writing a commented default file when
 * it is missing. A value that is missing, of the wrong type or out of range reads as its default,
 * and the file is then rewritten with the corrected values, as FML does.
 */
public final class ConfigFiles {
    private final Path folder;
    private final IEventBus modBus;
    private final List<ModConfig> configs;
    /** Last-modified time and size of each file when it was last read; null if it could not be seen. */
    private final Map<ModConfig, Stamp> stamps = new HashMap<>();

    public ConfigFiles(Path configFolder, IEventBus modBus, List<ModConfig> configs) {
        this.folder = configFolder;
        this.modBus = modBus;
        this.configs = List.copyOf(configs);
    }

    /** Reads every config file (a file that fails to parse leaves defaults), then posts Loading for each. */
    public void load() {
        for (ModConfig config : configs) read(config);
        for (ModConfig config : configs) modBus.post(new ModConfigEvent.Loading(config));
    }

    /**
     * Called between ticks: reads again each file whose last-modified time or size changed since it
     * was read, and posts Reloading for it. A file that fails to parse keeps the old values.
     */
    public void poll() {
        for (ModConfig config : configs) {
            if (!stamps.containsKey(config)) continue; // not loaded yet
            Stamp now = stamp(file(config));
            if (now == null || now.equals(stamps.get(config))) continue;
            if (read(config)) modBus.post(new ModConfigEvent.Reloading(config));
        }
    }

    /** Reads one file into its spec; false (old values kept) if it could not be read or parsed. */
    private boolean read(ModConfig config) {
        Path file = file(config);
        ModConfigSpec spec = config.getSpec();
        Stamp stamp = stamp(file); // taken first, so a change made while reading is seen next poll
        stamps.put(config, stamp);
        CommentedConfig parsed = null;
        if (stamp != null) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                parsed = new TomlParser().parse(reader);
            } catch (IOException | ParsingException e) {
                System.err.println("[config] Could not read " + file + ", keeping its previous values: " + e);
                return false;
            }
        }
        if (!spec.acceptConfig(parsed)) {
            if (parsed != null) System.err.println("[config] " + file + " is not correct; correcting it");
            try {
                write(file, spec);
                stamps.put(config, stamp(file));
            } catch (IOException | RuntimeException e) {
                System.err.println("[config] Could not write " + file + ": " + e);
            }
        }
        return true;
    }

    /** Writes the spec's current values with their comments, one "# " line each, in definition order. */
    private static void write(Path file, ModConfigSpec spec) throws IOException {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
            out.set(value.getPath(), value.get());
            if (!value.getComment().isEmpty()) {
                out.setComment(value.getPath(), " " + value.getComment().replace("\n", "\n "));
            }
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        new TomlWriter().write(out, file, WritingMode.REPLACE);
    }

    private Path file(ModConfig config) {
        return folder.resolve(config.getFileName());
    }

    private static Stamp stamp(Path file) {
        try {
            return Files.isRegularFile(file) ? new Stamp(Files.getLastModifiedTime(file), Files.size(file)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private record Stamp(FileTime modified, long size) {}
}
