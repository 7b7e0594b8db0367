// Stand-in for NeoForge's ModConfig: one registered spec, its type, file name and owning mod.
package net.neoforged.fml.config;

import java.util.Objects;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName) {
        this.type = Objects.requireNonNull(type);
        this.spec = Objects.requireNonNull(spec);
        this.modId = Objects.requireNonNull(modId);
        this.fileName = Objects.requireNonNull(fileName);
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModId() {
        return modId;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
