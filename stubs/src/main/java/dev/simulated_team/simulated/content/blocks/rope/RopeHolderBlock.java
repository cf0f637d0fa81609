// Stand-in for the rope mod's RopeHolderBlock (not its code): a block that a rope can be tied to.
package dev.simulated_team.simulated.content.blocks.rope;

import net.minecraft.world.level.block.Block;

public class RopeHolderBlock extends Block {
}
