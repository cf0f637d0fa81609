package com.lorrevex;

import com.lorrevex.mixin.RopeStrandHolderBehaviorAccessor;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Queues re-creation of a rope between two copied connector block entities.
 * Every server tick, each pending entry waits until BOTH connectors are
 * loaded, then creates the rope through
 * {@code RopeStrandHolderBehavior.createRope}. Entries that never get both
 * connectors loaded expire after {@link #TTL_TICKS} ticks.
 */
@EventBusSubscriber(modid = LorreVexMod.MOD_ID)
public final class LorreVexQueue {

    /**
     * 200 ticks is 10 seconds at 20 ticks per second. Each tick an entry sits unresolved costs one
     * unit of its ttl.
     */
    private static final int TTL_TICKS = 200; // ~10s chunk-load grace window

    /** A re-link request. */
    private static final class Pending {
        final BlockPos ownerPos;
        final BlockPos partnerPos;
        @Nullable final UUID staleUuid; // copied rope id to shed from the partner
        /**
         * Counts down once per unresolved tick; the entry is dropped when it reaches 0.
         */
        int ttl = TTL_TICKS;

        Pending(BlockPos ownerPos, BlockPos partnerPos, @Nullable UUID staleUuid) {
            this.ownerPos = ownerPos;
            this.partnerPos = partnerPos;
            this.staleUuid = staleUuid;
        }
    }

    /**
     * Guarded by synchronizing on itself, because enqueue is called from block-entity reads while
     * the tick handler drains it.
     */
    private static final List<Pending> QUEUE = new ArrayList<>();

    private LorreVexQueue() {
    }

    /** Queue a re-link attempt for the rope between the two copied connectors. */
    public static void enqueue(BlockPos ownerPos, BlockPos partnerPos, @Nullable UUID staleUuid) {
        synchronized (QUEUE) {
            // Positions are made immutable so a mutable BlockPos reused by the caller cannot shift
            // a queued entry.
            QUEUE.add(new Pending(ownerPos.immutable(), partnerPos.immutable(), staleUuid));
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        List<Pending> snapshot;
        synchronized (QUEUE) {
            if (QUEUE.isEmpty()) return;
            // Works on a copy so the lock is not held across level lookups and createRope calls,
            // and enqueue can add entries meanwhile.
            snapshot = new ArrayList<>(QUEUE);
        }

        List<Pending> done = new ArrayList<>();
        for (Pending p : snapshot) {
            boolean finished = false;
            // The owner's level is not stored: try each level in turn; the
            // partner is looked up in the level where the owner is found.
            for (var level : event.getServer().getAllLevels()) {
                Outcome outcome = tryFix(level, p);
                // DONE ends the search. RETRY also stops it, because the partner is only ever
                // looked up in the owner's level.
                if (outcome == Outcome.DONE) { finished = true; break; }
                if (outcome == Outcome.RETRY) break; // owner here, partner pending
                // NOT_HERE: owner connector lives in another level
            }
            // An entry whose owner is in no level also ages here, so it expires after TTL_TICKS
            // rather than lingering.
            if (finished || --p.ttl <= 0) {
                if (!finished) {
                    LorreVexMod.LOGGER.warn("[lorrevex] gave up re-linking rope {} -> {} (connectors never both loaded)",
                            p.ownerPos.toShortString(), p.partnerPos.toShortString());
                }
                done.add(p);
            }
        }
        synchronized (QUEUE) {
            // removeAll compares by identity (Pending has no equals), so entries queued during
            // this tick are kept.
            QUEUE.removeAll(done);
        }
    }

    /** Result of a single fix attempt in one level. */
    private enum Outcome {
        DONE,    // re-linked, refused, or partner already holds another rope (decided)
        RETRY,   // owner connector loaded here, partner not yet - keep waiting
        NOT_HERE // owner connector isn't in this level - look elsewhere
    }

    /**
     * NOT_HERE means try the next level, RETRY means wait a tick, and DONE removes the entry.
     */
    private static Outcome tryFix(ServerLevel level, Pending p) {
        if (!level.isLoaded(p.ownerPos)) return Outcome.NOT_HERE;

        RopeStrandHolderBehavior owner = BlockEntityBehaviour.get(level, p.ownerPos,
                RopeStrandHolderBehavior.TYPE);
        // A loaded position without a rope-holder behaviour counts as a different level, not as a
        // failure.
        if (owner == null) return Outcome.NOT_HERE; // not our owner's level

        if (!level.isLoaded(p.partnerPos)) return Outcome.RETRY;
        RopeStrandHolderBehavior partner = BlockEntityBehaviour.get(level, p.partnerPos,
                RopeStrandHolderBehavior.TYPE);
        // The partner chunk is loaded but has no rope holder yet; the block entity may still be
        // arriving.
        if (partner == null) return Outcome.RETRY;

        RopeStrandHolderBehaviorAccessor oa = (RopeStrandHolderBehaviorAccessor) owner;
        if (oa.lorrevex$getAttachedRopeID() != null) {
            // Owner already holds a rope - nothing to do, never double-roped.
            return Outcome.DONE;
        }

        // Detach the partner only from the exact stale rope id the copy carried;
        // a partner attached to any other rope is left alone.
        RopeStrandHolderBehaviorAccessor pa = (RopeStrandHolderBehaviorAccessor) partner;
        UUID partnerRef = pa.lorrevex$getAttachedRopeID();
        // equals on a null staleUuid is false, so a partner is never detached when the copy
        // carried no readable id.
        if (partnerRef != null && partnerRef.equals(p.staleUuid)) {
            partner.detachRope();
            // Sends the detached state to clients so they do not keep drawing the old rope.
            partner.blockEntity.notifyUpdate();
            partnerRef = null;
        }
        if (partnerRef != null) {
            LorreVexMod.LOGGER.warn("[lorrevex] partner connector at {} is attached to a DIFFERENT rope - leaving it alone",
                    p.partnerPos.toShortString());
            return Outcome.DONE; // decided: another link owns that end
        }

        boolean ok = owner.createRope(partner, false);
        LorreVexMod.LOGGER.info("[lorrevex] rope re-created {} -> {}: {}",
                p.ownerPos.toShortString(), p.partnerPos.toShortString(),
                ok ? "OK" : "REFUSED (range?)");
        // A refusal is final, so an out-of-range pair is not retried every tick until the ttl runs
        // out.
        return Outcome.DONE; // createRope either links or refuses; never retry
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        synchronized (QUEUE) {
            // Entries hold positions from the stopped server and must not run against the next
            // world loaded in this process.
            QUEUE.clear();
        }
    }
}
