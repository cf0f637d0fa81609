// Stand-in for the game's NBT Tag (not the game's code): every tag carries the game's type id.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    /** A tag of the other types, which the mod never builds itself. */
    record Value(byte getId, Object value) implements Tag {
    }
}
