// Stand-in for the rope mod's ClientboundRopeDataPacket (not its code): what a client is sent to draw a rope.
package dev.simulated_team.simulated.network.packets.rope;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;

public record ClientboundRopeDataPacket(int pointCount, BlockPos holderPos, UUID ropeId, List<Vector3d> points, BlockPos start, BlockPos end) {
}
