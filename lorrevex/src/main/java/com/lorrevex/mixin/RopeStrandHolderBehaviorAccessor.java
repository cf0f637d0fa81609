/*
 * Exposes two private fields of the rope connector behavior as getters, reached by casting a
 * behavior instance to this interface, so the re-link queue and the strand mixins can read its
 * rope state.
 */
package com.lorrevex.mixin;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.UUID;

import javax.annotation.Nullable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for the {@link RopeStrandHolderBehavior} fields LorreVex reads.
 */
@Mixin(value = RopeStrandHolderBehavior.class, remap = false)
public interface RopeStrandHolderBehaviorAccessor {

    /**
     * The id of the rope this connector is attached to, or null. The queue treats a non-null owner
     * id as already roped and detaches a partner only when this id equals the copied stale id.
     */
    @Accessor(value = "attachedRopeID", remap = false)
    @Nullable UUID lorrevex$getAttachedRopeID();

    /** The connector's owned server strand, or null. */
    @Accessor(value = "ownedServerStrand", remap = false)
    @Nullable
    ServerRopeStrand lorrevex$getOwnedServerStrand();
}
