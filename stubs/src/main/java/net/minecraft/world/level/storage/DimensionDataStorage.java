// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data by name, each stored as {@code <folder>/<name>.dat} with its tag under "data". */
public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};

    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = Objects.requireNonNull(folder, "folder");
    }

    /**
     * The cached data for name, else the data read from its file, else new data. Exceptions from
     * reading the file or from the factory's deserializer reach the caller and nothing is cached.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        Path file = file(name);
        T data;
        if (Files.exists(file)) {
            CompoundTag root;
            try {
                root = NbtIo.read(file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read saved data " + file, e);
            }
            data = Objects.requireNonNull(factory.deserializer().apply(root.getCompound("data"), REGISTRIES),
                    "deserializer returned null");
        } else {
            data = Objects.requireNonNull(factory.constructor().get(), "constructor returned null");
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty data to its file and clears its dirty flag; a failed write throws. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), REGISTRIES));
            Path file = file(entry.getKey());
            try {
                Files.createDirectories(folder);
                NbtIo.write(root, file);
                data.setDirty(false);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save data " + file, e);
            }
        }
    }

    private Path file(String name) {
        return folder.resolve(name + ".dat");
    }
}
