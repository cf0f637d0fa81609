package com.lorrevex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.lorrevex.LorreVexMod;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Grace guard for {@code destroyRopeIfAttachmentBroken}: when both attachment
 * chunks are loaded but the END anchor has no rope-holder block entity, the
 * rope is only passed on to Simulated's destroy check once that has held for
 * {@link #LORREVEX_GRACE_TICKS} consecutive ticks. Shorter gaps are treated as
 * transient and the rope is kept.
 */
@Mixin(value = RopeStrandHolderBehavior.class, remap = false)
public abstract class RopeStrandDestroyGuardMixin {

    /**
     * ~5 seconds at 20 ticks per second.
     *
     * <p>Covers transients where the anchor chunk stays loaded but the anchor
     * block entity is momentarily absent (e.g. dimension change / travel,
     * mining).</p>
     */
    @Unique
    private static final int LORREVEX_GRACE_TICKS = 100;

    /** Consecutive ticks the anchor attachment looked missing. */
    @Unique
    private int lorrevex$brokenStreak = 0;

    /**
     * Wraps the whole method, so returning without calling original keeps the rope for this tick.
     */
    @WrapMethod(method = "destroyRopeIfAttachmentBroken")
    private void lorrevex$graceGuard(Operation<Void> original) {
        RopeStrandHolderBehavior self = (RopeStrandHolderBehavior) (Object) this;
        RopeStrandHolderBehaviorAccessor a = (RopeStrandHolderBehaviorAccessor) this;
        ServerRopeStrand strand = a.lorrevex$getOwnedServerStrand();
        Level level = self.blockEntity != null ? self.blockEntity.getLevel() : null;
        // Client-side or strandless connectors have nothing for the guard to protect.
        if (strand == null || !(level instanceof ServerLevel sl)) {
            original.call(); // nothing to guard
            return;
        }
        // An unloaded endpoint is a different case from a missing anchor, so it is left to
        // Simulated and the streak is not touched.
        if (!strand.areAttachmentsLoaded(sl)) {
            // An endpoint chunk is not loaded: leave the decision to Simulated.
            original.call();
            return;
        }
        // Both ends loaded: the END anchor counts as present only if its block
        // entity carries a rope-holder behaviour.
        boolean anchorPresent = false;
        RopeAttachment end = strand.getAttachment(RopeAttachmentPoint.END);
        if (end != null) {
            // Only END is checked, since START is this connector itself.
            BlockEntity be = level.getBlockEntity(end.blockAttachment());
            anchorPresent = be instanceof SmartBlockEntity smart
                    && smart.getBehaviour(RopeStrandHolderBehavior.TYPE) != null;
        }
        if (anchorPresent) {
            // Any tick with the anchor present resets the streak, so only consecutive missing
            // ticks count toward the grace window.
            lorrevex$brokenStreak = 0;
            original.call();
            return;
        }
        // Anchor missing: hold the rope until the streak reaches the grace
        // window, then treat it as a real removal and let Simulated drop it.
        if (++lorrevex$brokenStreak < LORREVEX_GRACE_TICKS) {
			if (!lorrevex$warnedHeld) {
                lorrevex$warnedHeld = true;
                LorreVexMod.LOGGER.info("[lorrevex] held a rope through a transient missing-anchor tick"
                        + " (chunk loaded but its block entity isn't ready yet) - NOT destroying."
                        + " This is the dimension-change / travel / mining false-break guard (further occurrences silent).");
            }
            return; // held intact
        }
        if (!lorrevex$warnedReal) {
            lorrevex$warnedReal = true;
            LorreVexMod.LOGGER.info("[lorrevex] a rope anchor stayed missing for {} ticks straight -"
                    + " treating it as truly removed and letting Simulated drop the rope"
                    + " (further occurrences silent).", LORREVEX_GRACE_TICKS);
        }
        original.call(); // sustained removal - let Simulated drop it
    }

    /**
     * These are static, so each message is logged once per JVM, not once per connector.
     */
    private static boolean lorrevex$warnedHeld = false;
	private static boolean lorrevex$warnedReal = false;
}
