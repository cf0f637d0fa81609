// Stand-in for the game's Blocks (not the game's code): the block of an empty position.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();
}
