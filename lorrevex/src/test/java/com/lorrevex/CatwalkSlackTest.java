/*
 * Checks whether the mod joins a rope strand as a constraint, depending on the block entities at
 * its anchors and the bodies they sit on. A catwalk at END, with START on another body, leaves the
 * strand unconstrained, and its extension moves by steps toward a goal. A strand longer than its
 * gap has a lower goal, never below 0. Without a catwalk, the strand is joined once both anchors
 * stand, and that choice is then kept. Each test places anchors with place before any call to
 * reattachConstraints.
 */
package com.lorrevex;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class CatwalkSlackTest extends GameTest {
    /**
     * Both types are registered so that each carries a registry id: CATWALK is the catwalk anchor
     * and POST an ordinary one.
     */
    static final BlockEntityType<BlockEntity> CATWALK = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("catwalk", "catwalk"), new BlockEntityType<>());
    static final BlockEntityType<BlockEntity> POST = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("simulated", "post"), new BlockEntityType<>());
    static final BlockPos START = new BlockPos(0, 64, 0), END = new BlockPos(10, 64, 0);
    /**
     * The body id for END in every rope() strand; a null body id stands for the world, as the
     * START change in the first test shows.
     */
    static final UUID SHIP = UUID.randomUUID();

    void place(BlockEntityType<BlockEntity> type, BlockPos pos) {
        level.setBlockEntity(new BlockEntity(type, pos, new Block().defaultBlockState()));
    }

    /** A rope from START on startBody to END on the ship, its points as given. */
    static ServerRopeStrand rope(UUID startBody, Vector3d... points) {
        // List.of returns an unmodifiable list, so the points are copied into an ArrayList before
        // the strand gets them.
        ServerRopeStrand strand = new ServerRopeStrand(UUID.randomUUID(), new ArrayList<>(List.of(points)));
        strand.setAttachment(RopeAttachmentPoint.START, new RopeAttachment(START, startBody));
        strand.setAttachment(RopeAttachmentPoint.END, new RopeAttachment(END, SHIP));
        return strand;
    }

    @Test
    void catwalkRopeBetweenTwoBodiesStaysSlack() {
        place(POST, START);
        place(CATWALK, END);
        ServerRopeStrand taut = rope(SHIP, new Vector3d(0, 64, 0), new Vector3d(10, 64, 0));
        taut.reattachConstraints(level); // one body: joined by the rope mod
        assertTrue(taut.isConstrained());
        taut.setAttachment(RopeAttachmentPoint.START, new RopeAttachment(START, null)); // START is now in the world
        taut.reattachConstraints(level);
        assertFalse(taut.isConstrained());
        // Once both bodies differ and END holds a catwalk, the first reattach unjoins the strand
        // and sets its extension to 0.01.
        assertEquals(0.01, taut.getExtension(), 1e-9);
        for (int call = 0; call < 500; call++) taut.reattachConstraints(level);
        // After 500 more calls the extension reads exactly 4.0, so it stops at the goal rather
        // than growing past it.
        assertEquals(4.0, taut.getExtension(), 1e-9);

        // Longer than 1.08 x the gap: the goal comes down, to no less than 0.
        ServerRopeStrand sagging = rope(null, new Vector3d(0, 64, 0), new Vector3d(5, 61, 0), new Vector3d(10, 64, 0));
        // The strand's two segments are each sqrt(5² + 3²) ≈ 5.83 long, 11.66 in all, against a
        // gap of 10: that is 1.166 times the gap, above 1.08.
        sagging.updateFirstSegmentExtension(0.015);
        sagging.reattachConstraints(level);
        // One call takes 0.015 down to 0.005, and the next stops at 0.0 instead of going below it.
        assertEquals(0.005, sagging.getExtension(), 1e-9);
        sagging.reattachConstraints(level);
        assertEquals(0.0, sagging.getExtension(), 1e-9);
    }

    @Test
    void ropeWithoutACatwalkAnchorIsJoinedByTheRopeMod() {
        // Two bodies, no catwalk: joined, and that stays decided.
        place(POST, START);
        place(POST, END);
        ServerRopeStrand strand = rope(null, new Vector3d(0, 64, 0), new Vector3d(10, 64, 0));
        // Both anchors are posts, so the strand is joined on the first call.
        strand.reattachConstraints(level);
        assertTrue(strand.isConstrained());
        place(CATWALK, END);
        // A catwalk placed after the join does not undo it.
        strand.reattachConstraints(level);
        assertTrue(strand.isConstrained());
    }

    @Test
    void undecidedRopeStaysLooseUntilBothAnchorsStand() {
        place(POST, START);
        ServerRopeStrand strand = rope(null, new Vector3d(0, 64, 0), new Vector3d(10, 64, 0));
        // With no holder at END yet, nothing is decided and the strand stays loose.
        strand.reattachConstraints(level);
        assertFalse(strand.isConstrained());
        place(POST, END);
        strand.reattachConstraints(level);
        assertTrue(strand.isConstrained());
    }

    @Test
    void crashInTheRopeModsJoinIsSuppressed() {
        // This strand has no points and only a START attachment. reattachConstraints must still
        // return normally and leave the strand unconstrained.
        ServerRopeStrand strand = new ServerRopeStrand(UUID.randomUUID(), new ArrayList<>());
        strand.setAttachment(RopeAttachmentPoint.START, new RopeAttachment(START, null));
        assertDoesNotThrow(() -> strand.reattachConstraints(level));
        assertFalse(strand.isConstrained());
    }
}
