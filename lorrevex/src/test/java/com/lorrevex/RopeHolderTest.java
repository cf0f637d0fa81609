/*
 * Checks how a connector reading a saved owned rope keeps or shifts it. A connector at x 1,000,005
 * reading a rope saved at x 5..10 gets both attachments and all points moved by its own offset,
 * including when END was saved as an int list. Winches, strands whose anchors lie in different
 * spaces, and strands with an attachment bound to a sub-level keep their saved positions. A
 * connector without a strand sends an empty packet.
 */
package com.lorrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import dev.simulated_team.simulated.network.packets.rope.ClientboundRopeDataPacket;

import example.CopyPasteExample;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class RopeHolderTest extends GameTest {
    static final BlockPos WORLD_START = new BlockPos(5, 64, 5), WORLD_END = new BlockPos(10, 64, 5);

    /**
     * Index 1 is treated as the END attachment throughout these tests.
     */
    static CompoundTag attachment(CompoundTag saved, int i) {
        return saved.getCompound("Strand").getList("attachments", Tag.TAG_COMPOUND).getCompound(i);
    }

    @Test
    void connectorAssembledIntoAPlotKeepsItsRopeShiftedByTheMove() {
        CompoundTag saved = savedRope(WORLD_START, WORLD_END);
        UUID rope = saved.getUUID("HasRopeAttached");
        // The END attachment saved as a list of three ints.
        ListTag end = new ListTag();
        // Same position as WORLD_END, only written as a list of three ints instead of the
        // savedRope form.
        end.addAll(List.of(IntTag.valueOf(10), IntTag.valueOf(64), IntTag.valueOf(5)));
        attachment(saved, 1).put("blockAttachment", end);
        RopeStrandHolderBehavior moved = connector(1_000_005, 64, 5);
        // The offset is 1,000,005 - 5 = 1,000,000 in x: START 5 becomes 1,000,005, END 10 becomes
        // 1,000,010, and point 5.5 becomes 1,000,005.5.
        moved.blockEntity.read(saved, null, false);

        ServerRopeStrand strand = strand(moved);
        assertEquals(rope, attached(moved));
        assertEquals(new BlockPos(1_000_005, 64, 5), strand.getAttachment(RopeAttachmentPoint.START).blockAttachment());
        assertEquals(new BlockPos(1_000_010, 64, 5), strand.getAttachment(RopeAttachmentPoint.END).blockAttachment());
        // After the read, the saved END entry is still a list of ints.
        assertEquals(Tag.TAG_INT, attachment(saved, 1).getList("blockAttachment", Tag.TAG_INT).getElementType());
        assertEquals(List.of(new Vector3d(1_000_005.5, 64.5, 5.5), new Vector3d(1_000_010.5, 64.5, 5.5)), strand.getPoints());
    }

    @Test
    void plotTransferLeavesWinchesAndTwoBodyStrandsAsSaved() {
        // The winch is built with the connector's type and block state, and takes its holder
        // behaviour from its own constructor.
        RopeWinchBlockEntity winch = new RopeWinchBlockEntity(CopyPasteExample.CONNECTOR_TYPE, new BlockPos(1_000_005, 64, 5),
                CopyPasteExample.CONNECTOR.defaultBlockState());
        level.setBlockEntity(winch);
        RopeStrandHolderBehavior winchHolder = winch.getBehaviour(RopeStrandHolderBehavior.TYPE);
        winchHolder.blockEntity.read(savedRope(WORLD_START, WORLD_END), null, false);
        assertEquals(WORLD_START, strand(winchHolder).getAttachment(RopeAttachmentPoint.START).blockAttachment());

        // Anchors in different spaces.
        RopeStrandHolderBehavior holder = connector(1_000_005, 64, 5);
        // START is at x 5 in the world and END at x 1,000,010, so the anchors are in different
        // spaces and nothing is shifted.
        holder.blockEntity.read(savedRope(WORLD_START, new BlockPos(1_000_010, 64, 5)), null, false);
        assertEquals(WORLD_START, strand(holder).getAttachment(RopeAttachmentPoint.START).blockAttachment());

        // One attachment bound to a sub-level, the other free.
        CompoundTag mixed = savedRope(WORLD_START, WORLD_END);
        // Only END gets a sub-level id, so this strand is mixed and keeps START as saved.
        attachment(mixed, 1).putUUID("subLevelID", UUID.randomUUID());
        holder.blockEntity.read(mixed, null, false);
        assertEquals(WORLD_START, strand(holder).getAttachment(RopeAttachmentPoint.START).blockAttachment());
    }

    @Test
    void strandlessConnectorSendsAnEmptyPacket() {
        RopeStrandHolderBehavior owner = connector(0, 64, 0), partner = connector(5, 64, 0), free = connector(0, 64, 8);
        owner.createRope(partner, false);

        // A holder with no strand gives zero points, an empty point list, and its own position for
        // all three positions.
        ClientboundRopeDataPacket empty = free.makeUpdatePacket();
        assertEquals(new ClientboundRopeDataPacket(0, new BlockPos(0, 64, 8), new UUID(0L, 0L), List.of(), new BlockPos(0, 64, 8),
                new BlockPos(0, 64, 8)), empty);
        // The partner sends the owner's rope id but no points, and only the owner sends both
        // points.
        assertEquals(attached(owner), partner.makeUpdatePacket().ropeId());
        assertEquals(List.of(), partner.makeUpdatePacket().points());
        assertEquals(2, owner.makeUpdatePacket().points().size());
    }
}
