// Stand-in for NeoForge's ModConfig: one registered spec and its file name.
package net.neoforged.fml.config;

import java.util.Objects;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Keeps no type, unlike NeoForge's ModConfig with its getType.
 */
public final class ModConfig {
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(ModConfigSpec spec, String fileName) {
        this.spec = Objects.requireNonNull(spec);
        this.fileName = Objects.requireNonNull(fileName);
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
