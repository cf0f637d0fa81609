// Stand-in for the game's ResourceLocation (not the game's code): a namespaced id.
package net.minecraft.resources;

public record ResourceLocation(String getNamespace, String getPath) {
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // No character check is made here; the game throws on an invalid namespace or path.
        return new ResourceLocation(namespace, path);
    }
}
