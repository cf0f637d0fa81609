// Stand-in for the game's BlockPos (not the game's code): an immutable block position.
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {
    // Packed as in the game: 26 bits x, 26 bits z, 12 bits y.
    public long asLong() {
        return ((long) getX & 0x3FFFFFFL) << 38 | ((long) getZ & 0x3FFFFFFL) << 12 | (getY & 0xFFFL);
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public BlockPos offset(BlockPos by) {
        return new BlockPos(getX + by.getX, getY + by.getY, getZ + by.getZ);
    }

    public BlockPos subtract(BlockPos by) {
        return new BlockPos(getX - by.getX, getY - by.getY, getZ - by.getZ);
    }

    public BlockPos immutable() {
        return this;
    }

    public String toShortString() {
        return getX + ", " + getY + ", " + getZ;
    }
}
