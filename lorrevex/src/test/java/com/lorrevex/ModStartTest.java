/*
 * Checks that loading the mod applies its accessor mixins and registers its re-link queue on the
 * NeoForge event bus. A queued pair is linked after a single server tick event.
 */
package com.lorrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrevex.mixin.RopeStrandHolderBehaviorAccessor;
import com.lorrevex.mixin.SpringBlockEntityAccessor;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

class ModStartTest extends GameTest {
    @Test
    void loadedModHasItsMixinsAppliedAndItsQueueOnTheEventBus() {
        // The mixins make the target classes implement the accessor interfaces, so
        // isAssignableFrom shows they were applied.
        assertTrue(RopeStrandHolderBehaviorAccessor.class.isAssignableFrom(RopeStrandHolderBehavior.class));
        assertTrue(SpringBlockEntityAccessor.class.isAssignableFrom(SpringBlockEntity.class));

        RopeStrandHolderBehavior owner = connector(0, 64, 0), partner = connector(5, 64, 0);
        LorreVexQueue.enqueue(new BlockPos(0, 64, 0), new BlockPos(5, 64, 0), null);
        // Posting the event directly, rather than calling tickServer, shows the queue is driven by
        // a handler on NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        assertNotNull(attached(owner));
        // Both ends hold the same non-null id, so a new rope joins them.
        assertEquals(attached(owner), attached(partner));
    }
}
