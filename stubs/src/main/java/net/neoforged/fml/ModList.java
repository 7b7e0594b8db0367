// Stand-in for FML's ModList: the ids of the loaded mods.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static ModList current = new ModList(Set.of());
    private final Set<String> mods;

    private ModList(Set<String> mods) { this.mods = Set.copyOf(mods); }

    public static ModList get() { return current; }
    /** Set by the host as it loads mods. */
    public static void set(Set<String> mods) { current = new ModList(mods); }
    public boolean isLoaded(String modId) { return mods.contains(modId); }
}
