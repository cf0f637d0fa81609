// Stand-in for the game's SectionPos (not the game's code): a chunk is 16 blocks wide.
package net.minecraft.core;

public final class SectionPos {
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }
}
