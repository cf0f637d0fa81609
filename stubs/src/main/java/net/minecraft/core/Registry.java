// Stand-in for the game's Registry (not the game's code): values by id, and the id of a value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        // Duplicate ids or values are accepted here; the game's registry throws on either.
        registry.ids.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return ids.get(value);
    }
}
