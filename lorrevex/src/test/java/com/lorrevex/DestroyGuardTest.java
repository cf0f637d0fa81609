/*
 * Checks how long the mod keeps an owned rope whose END anchor no longer holds a connector.
 * Without that grace, the rope mod's destroyRopeIfAttachmentBroken would drop the rope on the
 * first such tick. Air at END drops the rope on the 5th straight tick, and a plain block on the
 * 600th. A rope-holder block with no block entity keeps it, and one tick with the anchor back
 * restarts the count. An unreadable anchor keeps the rope, while an unloaded anchor chunk or a
 * client-side level drops it at once.
 */
package com.lorrevex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

import example.CopyPasteExample;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class DestroyGuardTest extends GameTest {
    static final BlockPos END = new BlockPos(5, 64, 0);

    RopeStrandHolderBehavior ropedOwner() {
        RopeStrandHolderBehavior owner = connector(0, 64, 0);
        owner.createRope(connector(5, 64, 0), false);
        return owner;
    }

    /** Ticks the owner, which runs the rope mod's destroy check; true while it still owns its rope. */
    static boolean keptAfter(RopeStrandHolderBehavior owner, int ticks) {
        // Each call continues the owner's count, so calls made one after another add up their
        // ticks.
        for (int tick = 0; tick < ticks; tick++) owner.tick();
        return strand(owner) != null;
    }

    /**
     * The rope must survive tick - 1 ticks and go on the next one; for tick 5, that is 4 kept
     * ticks and a drop on the 5th.
     */
    static void assertDroppedOnTick(RopeStrandHolderBehavior owner, int tick) {
        assertTrue(keptAfter(owner, tick - 1));
        assertFalse(keptAfter(owner, 1));
    }

    @Test
    void missingAnchorIsGivenGraceByWhatStandsThere() {
        RopeStrandHolderBehavior owner = ropedOwner();
        // 700 ticks is more than the 600-tick grace, so ticks with the anchor in place never
        // count.
        assertTrue(keptAfter(owner, 700)); // anchor present
        level.setBlock(END, Blocks.AIR.defaultBlockState());
        assertDroppedOnTick(owner, 5);

        owner = ropedOwner();
        level.setBlock(END, CopyPasteExample.CONNECTOR.defaultBlockState()); // holder block, no block entity yet
        assertTrue(keptAfter(owner, 2000));

        owner = ropedOwner();
        level.setBlock(END, new Block().defaultBlockState());
        assertDroppedOnTick(owner, 600);
    }

    @Test
    void onlyStraightTicksCount() {
        RopeStrandHolderBehavior owner = ropedOwner();
        level.setBlock(END, Blocks.AIR.defaultBlockState());
        keptAfter(owner, 4);
        // Four air ticks, then one tick with a connector, restart the count: another five air
        // ticks are needed.
        CopyPasteExample.placeConnector(level, END); // the anchor is back for a tick
        keptAfter(owner, 1);
        level.setBlock(END, Blocks.AIR.defaultBlockState());
        assertDroppedOnTick(owner, 5);
    }

    @Test
    void unreadableAnchorKeepsTheRope() {
        RopeStrandHolderBehavior owner = connector(0, 64, 0);
        // The END anchor at y 330 cannot be read, and the rope is expected to survive 50 ticks
        // anyway.
        owner.blockEntity.read(savedRope(new BlockPos(0, 64, 0), new BlockPos(0, 330, 0)), null, false);
        assertTrue(keptAfter(owner, 50));
    }

    @Test
    void ropeModsCheckRunsWhereThereIsNothingToGuard() {
        // The anchor's chunk not loaded: dropped at once.
        RopeStrandHolderBehavior owner = connector(0, 64, 0);
        // z 200 lies in chunk 12, outside the loaded -1..2, so the drop comes on the first tick.
        owner.blockEntity.read(savedRope(new BlockPos(0, 64, 0), new BlockPos(0, 64, 200)), null, false);
        assertFalse(keptAfter(owner, 1));

        // A client-side level.
        Level client = new Level(true);
        // Chunk 0,0 is loaded and holds END, which is left empty, so the first-tick drop here
        // comes with the level being client-side.
        client.setChunkLoaded(0, 0, true);
        RopeStrandHolderBehavior clientOwner = CopyPasteExample.placeConnector(client, new BlockPos(0, 64, 0));
        clientOwner.blockEntity.read(savedRope(new BlockPos(0, 64, 0), END), null, false);
        assertFalse(keptAfter(clientOwner, 1));
    }
}
