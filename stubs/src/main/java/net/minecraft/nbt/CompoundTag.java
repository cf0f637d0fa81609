// Stand-in for the game's CompoundTag (not the game's code): typed getters read a key of another type as empty.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    public byte getId() {
        return TAG_COMPOUND;
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /**
     * Only an exact id matches, whereas the game's CompoundTag also takes 99 to mean any numeric
     * type, which here matches no numeric tag.
     */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == type;
    }

    public void put(String key, Tag tag) {
        tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    /**
     * Only a tag of exactly the asked type is read, whereas the game's getLong and getBoolean
     * accept any numeric tag, so an int tag gives its value there but 0 or false here.
     */
    private Object value(String key, byte type, Object empty) {
        return tags.get(key) instanceof Value v && v.getId() == type ? v.value() : empty;
    }

    public void putBoolean(String key, boolean value) {
        put(key, new Value(TAG_BYTE, value ? (byte) 1 : (byte) 0));
    }

    public boolean getBoolean(String key) {
        return (byte) value(key, TAG_BYTE, (byte) 0) != 0;
    }

    public void putLong(String key, long value) {
        put(key, new Value(TAG_LONG, value));
    }

    public long getLong(String key) {
        return (long) value(key, TAG_LONG, 0L);
    }

    public void putString(String key, String value) {
        put(key, new Value(TAG_STRING, value));
    }

    public String getString(String key) {
        return (String) value(key, TAG_STRING, "");
    }

    public void putIntArray(String key, int[] value) {
        put(key, new Value(TAG_INT_ARRAY, value.clone()));
    }

    public int[] getIntArray(String key) {
        return ((int[]) value(key, TAG_INT_ARRAY, new int[0])).clone();
    }

    // A UUID is stored as four ints, as the game stores it.
    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        putIntArray(key, new int[] { (int) (m >> 32), (int) m, (int) (l >> 32), (int) l });
    }

    public boolean hasUUID(String key) {
        return getIntArray(key).length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        return tags.get(key) instanceof ListTag t && (t.isEmpty() || t.getElementType() == elementType) ? t : new ListTag();
    }
}
