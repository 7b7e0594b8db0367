// The stand-in host's config loader: reads the registered TOML config files and reloads them when they change.
package standin;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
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
 * it is missing. A value that is missing or of the wrong type reads as its default, a number out of
 * range as its nearest bound, and the file is then rewritten with the corrected values, as FML does.
 */
public final class ConfigFiles {
    private final Path folder;
    private final IEventBus modBus;
    private final List<ModConfig> configs;
    /** The content of each file when it was last read; null if it could not be seen. */
    private final Map<ModConfig, byte[]> contents = new HashMap<>();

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
     * Called between ticks: reads again each file whose content changed since it was read, and
     * posts Reloading for it. A file that fails to parse keeps the old values.
     */
    public void poll() {
        for (ModConfig config : configs) {
            if (!contents.containsKey(config)) continue; // not loaded yet
            byte[] now = content(file(config));
            if (now == null || Arrays.equals(now, contents.get(config))) continue;
            if (read(config)) modBus.post(new ModConfigEvent.Reloading(config));
        }
    }

    /** Reads one file into its spec; false (old values kept) if it could not be read or parsed. */
    private boolean read(ModConfig config) {
        Path file = file(config);
        ModConfigSpec spec = config.getSpec();
        byte[] content = content(file);
        contents.put(config, content);
        CommentedConfig parsed = null;
        if (content != null) {
            try {
                parsed = new TomlParser().parse(new String(content, StandardCharsets.UTF_8));
            } catch (ParsingException e) {
                System.err.println("[config] Could not read " + file + ", keeping its previous values: " + e);
                return false;
            }
        }
        if (!spec.acceptConfig(parsed)) {
            if (parsed != null) System.err.println("[config] " + file + " is not correct; correcting it");
            try {
                write(file, spec);
                contents.put(config, content(file));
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

    private static byte[] content(Path file) {
        try {
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
