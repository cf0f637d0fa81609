// Stand-in for the rope mod's RopeAttachment (not its code): the block an end of a rope is tied to, and the
// sub-level (ship) that block belongs to, null for the world.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

public record RopeAttachment(BlockPos blockAttachment, @Nullable UUID subLevelID) {
}
