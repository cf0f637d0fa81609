// Stand-in for the game's BlockEntityType (not the game's code): the kind of a block entity, registered by id.
package net.minecraft.world.level.block.entity;

public final class BlockEntityType<T extends BlockEntity> {
}
