/*
 * Checks how copied rope connectors are read and re-linked. Reading a saved connector elsewhere
 * strips the rope keys from that tag, and LorreVexQueue links the copied pair on a later server
 * tick with a new rope, leaving the originals alone. The queue waits for the partner's chunk and
 * holder. It drops entries whose pair is already decided, logs a refused link once, and gives up
 * after 200 ticks or when the server stops. A copy roped to a ship queues nothing.
 */
package com.lorrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class RopeCopyTest extends GameTest {
    @Test
    void pastedConnectorsLoadRopeFreeAndAreRelinkedToEachOther() {
        RopeStrandHolderBehavior a = connector(0, 64, 0), b = connector(5, 64, 0);
        a.createRope(b, false);
        CompoundTag savedA = save(a), savedB = save(b);
        RopeStrandHolderBehavior copyA = connector(10, 64, 0), copyB = connector(15, 64, 0);

        copyA.blockEntity.read(savedA, null, false);
        // read removes the keys from the very tag it is given, so savedA itself no longer holds
        // them.
        assertFalse(savedA.contains("Strand") || savedA.contains("HasRopeAttached") || savedA.getBoolean("OwnStrand"));
        assertNull(strand(copyA));
        assertNull(attached(copyA));
        copyB.blockEntity.read(savedB, null, false);
        // copyB owns no strand, so it keeps the original rope id until the queue runs on the next
        // tick.
        assertEquals(attached(a), attached(copyB)); // the stale id, until the queue runs

        server.tickServer();
        UUID rope = attached(copyA);
        assertNotNull(rope);
        assertEquals(rope, attached(copyB));
        // The new END is copyB's position: the original 5 moved by the copy's offset of 10 gives
        // 15.
        assertEquals(new BlockPos(15, 64, 0), strand(copyA).getAttachment(RopeAttachmentPoint.END).blockAttachment());
        // copyB is notified exactly once, by the relink.
        assertEquals(1, copyB.blockEntity.getUpdatesSent());
        // The originals keep their own rope and owned strand, which are distinct from the copy's
        // rope.
        assertNotEquals(rope, attached(a));
        assertEquals(attached(a), attached(b));
        assertNotNull(strand(a));
    }

    @Test
    void queueWaitsForThePartnerThenLinks() {
        RopeStrandHolderBehavior owner = connector(20, 64, 0);
        // x 50 lies in chunk 3, outside the loaded chunks, so the first tick can only wait.
        LorreVexQueue.enqueue(new BlockPos(20, 64, 0), new BlockPos(50, 64, 0), null);
        server.tickServer(); // partner chunk not loaded
        level.setChunkLoaded(3, 0, true);
        server.tickServer(); // loaded, no holder yet
        RopeStrandHolderBehavior partner = connector(50, 64, 0);
        // Placing the partner does not link it: only the next tick does.
        assertNull(attached(partner));
        server.tickServer();
        assertNotNull(attached(owner));
        assertEquals(attached(owner), attached(partner));
    }

    @Test
    void queueLeavesDecidedPairsAlone() {
        // Partner on a different rope: left alone, and the entry is done.
        RopeStrandHolderBehavior owner = connector(0, 64, 0), partner = connector(5, 64, 0), other = connector(8, 64, 0);
        partner.createRope(other, false);
        UUID partnersRope = attached(partner);
        // The partner is already on another rope, so the entry is dropped on this tick. After the
        // partner detaches, the later tick still links nothing.
        LorreVexQueue.enqueue(new BlockPos(0, 64, 0), new BlockPos(5, 64, 0), UUID.randomUUID());
        server.tickServer();
        assertEquals(partnersRope, attached(partner));
        partner.detachRope();
        server.tickServer();
        assertNull(attached(owner));

        // Owner already roped: nothing is done.
        RopeStrandHolderBehavior roped = connector(0, 64, 10), free = connector(5, 64, 10);
        roped.createRope(connector(3, 64, 10), false);
        LorreVexQueue.enqueue(new BlockPos(0, 64, 10), new BlockPos(5, 64, 10), null);
        // An owner that already holds a rope ends the entry silently: nothing is logged, and
        // nothing links after it detaches.
        assertEquals("", logOf(server::tickServer));
        roped.detachRope();
        server.tickServer();
        assertNull(attached(free));
    }

    @Test
    void refusedRelinkIsLoggedAndNotRetried() {
        // The ends are 40 apart, more than MAX_ROPE_LENGTH of 32, so createRope refuses.
        RopeStrandHolderBehavior owner = connector(0, 64, 0), partner = connector(40, 64, 0);
        LorreVexQueue.enqueue(new BlockPos(0, 64, 0), new BlockPos(40, 64, 0), null);
        assertTrue(logOf(server::tickServer).contains("REFUSED"));
        assertNull(attached(owner));
        // The second tick logs nothing because the refused entry was not kept for a retry.
        assertEquals("", logOf(server::tickServer));
        assertNull(attached(partner));
    }

    @Test
    void entryExpiresAfter200TicksAndOnServerStop() {
        RopeStrandHolderBehavior owner = connector(20, 64, 0);
        LorreVexQueue.enqueue(new BlockPos(20, 64, 0), new BlockPos(50, 64, 0), null);
        String log = logOf(() -> {
            // Ticks 1 to 199 are 199 ticks without giving up; the next one logs it.
            for (int tick = 1; tick < 200; tick++) server.tickServer();
        });
        assertFalse(log.contains("gave up"));
        assertTrue(logOf(server::tickServer).contains("gave up re-linking rope 20, 64, 0 -> 50, 64, 0"));
        level.setChunkLoaded(3, 0, true);
        connector(50, 64, 0);
        // Once the entry has expired, a partner that appears later is not linked.
        server.tickServer();
        assertNull(attached(owner));

        RopeStrandHolderBehavior other = connector(20, 64, 20);
        LorreVexQueue.enqueue(new BlockPos(20, 64, 20), new BlockPos(20, 64, 50), null);
        // Stopping the server drops pending entries, so this partner, placed after the stop, stays
        // unlinked.
        server.stopServer();
        level.setChunkLoaded(1, 3, true);
        connector(20, 64, 50);
        server.tickServer();
        assertNull(attached(other));
    }

    @Test
    void copyRopedToAShipIsStrippedAndNothingQueued() {
        // With END at x 1,000,005, the copy is read rope-free and queues nothing. Its moved
        // partner is in chunk 1,000,015 >> 4 = 62500, and a tick there logs nothing.
        CompoundTag saved = savedRope(new BlockPos(0, 64, 0), new BlockPos(1_000_005, 64, 0));
        RopeStrandHolderBehavior copy = connector(10, 64, 0);
        copy.blockEntity.read(saved, null, false);
        assertFalse(saved.contains("Strand") || saved.contains("HasRopeAttached") || saved.getBoolean("OwnStrand"));
        assertNull(strand(copy));
        level.setChunkLoaded(1_000_015 >> 4, 0, true);
        connector(1_000_015, 64, 0);
        assertEquals("", logOf(server::tickServer));
    }
}
