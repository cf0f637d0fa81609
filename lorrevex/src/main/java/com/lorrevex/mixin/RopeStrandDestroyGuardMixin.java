package com.lorrevex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.lorrevex.LorreVexMod;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlock;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * <p>Guards Simulated's {@code destroyRopeIfAttachmentBroken} on the server. When the strand's END
 * anchor has no rope-capable block entity, the rope is only dropped once the block at the anchor
 * position shows that the holder is really gone:
 *
 * <p>A standing {@link RopeHolderBlock} whose block entity is not ready yet holds the rope with no
 * time limit. Air at the anchor must last {@value #LORREVEX_MISSING_BLOCK_TICKS} ticks in a row and any
 * other block {@value #LORREVEX_FOREIGN_BLOCK_TICKS} ticks in a row before the original method runs.
 * If the anchor position cannot be read (no block anchor, chunk not loaded, outside build height),
 * nothing is destroyed that tick.
 */
@Mixin(value = RopeStrandHolderBehavior.class, remap = false)
public abstract class RopeStrandDestroyGuardMixin {
    // Grace for an anchor position that reads as air (~0.25s).
    @Unique private static final int LORREVEX_MISSING_BLOCK_TICKS = 5;
    // Grace for an anchor position holding some other, non-rope block (~30s).
    @Unique private static final int LORREVEX_FOREIGN_BLOCK_TICKS = 600;

    // Consecutive ticks the anchor has read as air or a foreign block.
    @Unique private int lorrevex$brokenStreak = 0;
    /**
     * Each warning flag is static, so it logs once per JVM across all holders; it is never reset.
     */
    private static boolean lorrevex$warnedHeld = false;
    private static boolean lorrevex$warnedReal = false;

    /**
     * Wrapping the whole method lets each early return skip the destroy entirely for that tick;
     * original.call() is the only path that can drop the rope.
     */
    @WrapMethod(method = "destroyRopeIfAttachmentBroken")
    private void lorrevex$graceGuard(Operation<Void> original) {
        // Mixin casts: at runtime this object is a RopeStrandHolderBehavior, so both casts
        // succeed.
        RopeStrandHolderBehavior self = (RopeStrandHolderBehavior) (Object) this;
        RopeStrandHolderBehaviorAccessor acc = (RopeStrandHolderBehaviorAccessor) this;
        ServerRopeStrand strand = acc.lorrevex$getOwnedServerStrand();
        Level level = self.blockEntity != null ? self.blockEntity.getLevel() : null;

        if (strand == null || !(level instanceof ServerLevel sl)) {
            // Client side or no owned strand: stock behavior.
            original.call();
            return;
        }
        // Checked before the anchor lookup so that unloaded attachments never feed the streak.
        if (!strand.areAttachmentsLoaded(sl)) {
            // Attachments not loaded: stock behavior.
            original.call();
            return;
        }

        RopeAttachment end = strand.getAttachment(RopeAttachmentPoint.END);
        BlockPos anchor = end != null ? end.blockAttachment() : null;
        // Only a block entity that carries a holder behaviour counts as present; any other block
        // entity falls through to the block-state check below.
        if (anchor != null && sl.getBlockEntity(anchor) instanceof SmartBlockEntity sbe
                && sbe.getBehaviour(RopeStrandHolderBehavior.TYPE) != null) {
            // The anchor's entity is present and rope-capable: stock behavior, streak starts over.
            lorrevex$brokenStreak = 0;
            original.call();
            return;
        }

        // Anchor entity absent or not rope-capable: decide by the block at the anchor position
        // (only if its chunk is already loaded).
        BlockState state = anchor != null ? lorrevex$residentBlockState(sl, anchor) : null;
        // A null state leaves the streak unchanged, so an unreadable tick neither advances nor
        // resets the grace count.
        if (state == null) {
            // Anchor position unreadable: never destroy on that basis.
            return;
        }
        // The streak is reset here too, so a holder block that briefly reappears restarts the full
        // grace for air or foreign blocks.
        if (state.getBlock() instanceof RopeHolderBlock) {
            // The rope block still stands, its entity is just not ready: hold without a deadline.
            lorrevex$brokenStreak = 0;
            if (!lorrevex$warnedHeld) {
                lorrevex$warnedHeld = true;
                LorreVexMod.LOGGER.info("[lorrevex] held a rope whose anchor block is still standing but whose block entity is not ready yet (world load / travel / mining) - NOT destroying, and no time limit on that wait (further occurrences silent).");
            }
            return;
        }
        // Air or a foreign block at the anchor: wait out the matching grace, then let Simulated drop it.
        int allowed = state.isAir() ? LORREVEX_MISSING_BLOCK_TICKS : LORREVEX_FOREIGN_BLOCK_TICKS;
        // Pre-increment: with allowed = 5, ticks 1 to 4 return and the fifth consecutive tick
        // reaches original.call(). The streak is not reset after that, so later ticks keep calling
        // the original.
        if (++lorrevex$brokenStreak < allowed) {
            return;
        }
        if (!lorrevex$warnedReal) {
            lorrevex$warnedReal = true;
            LorreVexMod.LOGGER.info("[lorrevex] a rope anchor block is gone ({} for {} ticks straight) - treating it as truly removed and letting Simulated drop the rope (further occurrences silent).", state.isAir() ? "air" : state.getBlock(), allowed);
        }
        original.call();
    }

    /**
     * Block state at {@code pos} if its chunk is already loaded; null when outside the build height or
     * the chunk is not loaded. Never forces a chunk load.
     */
    @Unique
    private static @Nullable BlockState lorrevex$residentBlockState(ServerLevel level, BlockPos pos) {
        // Checked first so getBlockState is never asked for a position outside the build height.
        if (level.isOutsideBuildHeight(pos)) return null;
        // getChunkNow returns only an already-loaded chunk and never schedules generation or
        // loading.
        LevelChunk chunk = level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        return chunk != null ? chunk.getBlockState(pos) : null;
    }
}
