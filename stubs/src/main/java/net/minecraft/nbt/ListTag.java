// Stand-in for the game's ListTag (not the game's code): typed getters read an element of another type as empty.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    public byte getId() {
        return TAG_LIST;
    }

    /** The type of the elements, as the game reports it (0 for an empty list). */
    public byte getElementType() {
        return isEmpty() ? 0 : get(0).getId();
    }

    public int getInt(int i) {
        // A negative index throws here; the game's ListTag returns the empty value instead.
        return i < size() && get(i) instanceof IntTag t ? t.getAsInt() : 0;
    }

    public double getDouble(int i) {
        return i < size() && get(i) instanceof DoubleTag t ? t.getAsDouble() : 0.0;
    }

    public CompoundTag getCompound(int i) {
        return i < size() && get(i) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public ListTag getList(int i) {
        return i < size() && get(i) instanceof ListTag t ? t : new ListTag();
    }
}
