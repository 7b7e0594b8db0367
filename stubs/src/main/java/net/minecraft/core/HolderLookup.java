// Stand-in for Minecraft's net.minecraft.core.HolderLookup.
package net.minecraft.core;

public interface HolderLookup {
    /** Registry access handed to saved data; the mod only passes it through. */
    interface Provider {}
}
