// Stand-in for the game's HolderLookup (not the game's code): the registries handed to NBT reads and writes.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
