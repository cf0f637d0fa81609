// Stand-in for the game's DoubleTag (not the game's code).
package net.minecraft.nbt;

public record DoubleTag(double getAsDouble) implements Tag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    public byte getId() {
        return TAG_DOUBLE;
    }
}
