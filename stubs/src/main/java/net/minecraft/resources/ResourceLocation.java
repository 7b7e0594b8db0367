// Stand-in for Minecraft's ResourceLocation: a namespaced id such as "minecraft:overworld".
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /**
     * Any text is accepted; Minecraft throws on invalid characters.
     */
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
}
