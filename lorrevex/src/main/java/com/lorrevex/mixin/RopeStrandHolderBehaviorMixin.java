package com.lorrevex.mixin;

import com.lorrevex.LorreVexMod;
import com.lorrevex.LorreVexQueue;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import dev.simulated_team.simulated.network.packets.rope.ClientboundRopeDataPacket;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fixes saved rope strands of connectors that were copied or moved.
 *
 * <p>On a server-side {@code read} of a saved strand whose START attachment is
 * not this connector's position:
 * <ul>
 *   <li>connector and START both in world space (a structure copy): the
 *       stale strand is stripped. If END lies in plot space no re-link is
 *       possible; otherwise a re-link is queued via
 *       {@link com.lorrevex.LorreVexQueue#enqueue} toward END shifted by the
 *       same offset as the connector.</li>
 *   <li>connector or START in plot space (assembly/disassembly): strands
 *       spanning two bodies and winch owners are left to Simulated; otherwise
 *       all attachments and points of the strand are shifted by the
 *       connector's move.</li>
 * </ul>
 */
@Mixin(value = RopeStrandHolderBehavior.class, remap = false)
public abstract class RopeStrandHolderBehaviorMixin {

    /** Beyond this coordinate magnitude a saved connector is a sub-level plot. */
    private static final int LORREVEX_PLOT_SPACE_THRESHOLD = 1_000_000;

    /**
     * Static flags: each warning is logged once per JVM across all connectors.
     */
    private static boolean lorrevex$warnedNullStrand = false;
	private static boolean lorrevex$warnedWinchHandoff = false;
	private static boolean lorrevex$warnedTwoBodies = false;

	/**
	 * A connector without an owned server strand would crash
	 * {@code makeUpdatePacket}; send an empty packet instead.
	 */
    @Inject(method = "makeUpdatePacket", at = @At("HEAD"), cancellable = true, remap = false)
    private void lorrevex$guardNullStrand(CallbackInfoReturnable<ClientboundRopeDataPacket> cir) {
		RopeStrandHolderBehaviorAccessor self = (RopeStrandHolderBehaviorAccessor) this;
		if (self.lorrevex$getOwnedServerStrand() != null) return;
		RopeStrandHolderBehavior behavior = (RopeStrandHolderBehavior) (Object) this;
		BlockPos pos = behavior.blockEntity.getBlockPos();
		UUID id = self.lorrevex$getAttachedRopeID();
		// The packet needs a non-null id, so an all-zero UUID stands in when none is attached.
		if (id == null) id = new UUID(0L, 0L);
		if (!lorrevex$warnedNullStrand) {
			lorrevex$warnedNullStrand = true;
			LorreVexMod.LOGGER.warn("[lorrevex] null-strand connector at {} would have crashed makeUpdatePacket"
					+ " - sending empty packet instead (further occurrences silent)", pos.toShortString());
		}
		// An empty point list with both ends at the connector's own position, so the client has no
		// rope to draw.
		cir.setReturnValue(new ClientboundRopeDataPacket(0, pos, id, List.of(), pos, pos));
	}

    @Inject(method = "read", at = @At("HEAD"), remap = false)
    private void lorrevex$fixCopiedStrand(
            CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Client packets are skipped so only saved data is rewritten.
        if (clientPacket || !tag.contains("Strand", Tag.TAG_COMPOUND)) return;
        RopeStrandHolderBehavior self = (RopeStrandHolderBehavior) (Object) this;
        BlockPos bePos = self.blockEntity.getBlockPos();
        CompoundTag strand = tag.getCompound("Strand");
        BlockPos start = lorrevex$readAttachment(strand, "START");
        BlockPos end = lorrevex$readAttachment(strand, "END");
        // A saved START equal to the current position means the connector has not moved and
        // nothing needs fixing.
        if (start == null || end == null || start.equals(bePos)) return;

        boolean bePlot = lorrevex$isPlotSpace(bePos);
        boolean startPlot = lorrevex$isPlotSpace(start);
        // Either side in plot space means a move into or out of a sub-level, not a structure copy.
        if (bePlot || startPlot) {
			if (lorrevex$spansTwoBodies(strand, start, end)) {
				if (!lorrevex$warnedTwoBodies) {
					lorrevex$warnedTwoBodies = true;
					LorreVexMod.LOGGER.info("[lorrevex] strand at {} spans two bodies (anchors in different spaces) - plot transfer handed to Simulated's native handling, NOT remapped (further occurrences silent)", bePos.toShortString());
				}
				return;
			}
			// Winch owners are left to Simulated's own handling (not remapped).
			if (self.blockEntity instanceof RopeWinchBlockEntity) {
				if (!lorrevex$warnedWinchHandoff) {
					lorrevex$warnedWinchHandoff = true;
					LorreVexMod.LOGGER.info("[lorrevex] winch owner at {} - plot transfer handed to Simulated's native"
							+ " handling (not remapped; further occurrences silent)", bePos.toShortString());
				}
				return;
			}
			// The delta is the connector's travel. For example, START at (5,64,5) now read at
			// (1000005,64,5) gives a delta of (1000000,0,0) added to every coordinate.
			lorrevex$remapStrand(strand, bePos.subtract(start));
			LorreVexMod.LOGGER.info("[lorrevex] plot transfer REMAPPED (assembly/disassembly): be={} start={} rope kept {}",
					bePos.toShortString(), start.toShortString(), lorrevex$readUuid(strand));
            return;
        }

        // World-space copy: the saved strand is stale. If its END lies in plot
        // space the partner was on an assembled ship and cannot be re-linked.
        UUID staleUuid = lorrevex$readUuid(strand);
        // The strand is stripped in the same way as a re-linked copy, but nothing is queued.
        if (lorrevex$isPlotSpace(end)) {
            tag.remove("Strand");
            tag.remove("HasRopeAttached");
            tag.putBoolean("OwnStrand", false);
            LorreVexMod.LOGGER.info("[lorrevex] copied connector at {} was roped to an assembled ship"
                    + " (end={} in plot) - ghost stripped, no re-link possible",
                    bePos.toShortString(), end.toShortString());
            return;
        }

        {
            // The partner moved by the same offset as this connector.
            BlockPos partnerPos = end.offset(bePos.subtract(start));
            // Queued before the strand is stripped. The re-link happens later in a server tick,
            // after both block entities exist.
            LorreVexQueue.enqueue(bePos, partnerPos, staleUuid);
            // Load the copy rope-free: strip the stale strand and its flags.
            tag.remove("Strand");
            tag.remove("HasRopeAttached");
            // Without these, the connector would still claim to hold or own a rope whose strand
            // has been removed.
            tag.putBoolean("OwnStrand", false);
            LorreVexMod.LOGGER.info("[lorrevex] copied rope connector at {}"
                    + " (was saved at {}): stale strand stripped, re-link queued toward {}",
                    bePos.toShortString(), start.toShortString(), partnerPos.toShortString());
            return;
        }
    }

    /** Shift every coordinate of the saved strand by the BE's travel delta. */
    private static void lorrevex$remapStrand(CompoundTag strand, BlockPos delta) {
        int dx = delta.getX(), dy = delta.getY(), dz = delta.getZ();
        // Block attachments: int[3] first, an int list accepted too.
        ListTag attachments = strand.getList("attachments", Tag.TAG_COMPOUND);
        for (int i = 0; i < attachments.size(); i++) {
            CompoundTag a = attachments.getCompound(i);
            int[] arr = a.getIntArray("blockAttachment");
            // int arrays are tried first. A tag stored as a list yields an empty array here and
            // falls through to the list branch.
            if (arr.length == 3) {
                a.putIntArray("blockAttachment", new int[] { arr[0] + dx, arr[1] + dy, arr[2] + dz });
                continue;
            }
            ListTag list = a.getList("blockAttachment", Tag.TAG_INT);
            // An attachment in neither form with three elements is left unshifted.
            if (list.size() == 3) {
                ListTag moved = new ListTag();
                moved.add(IntTag.valueOf(list.getInt(0) + dx));
                moved.add(IntTag.valueOf(list.getInt(1) + dy));
                moved.add(IntTag.valueOf(list.getInt(2) + dz));
                a.put("blockAttachment", moved);
            }
        }
        // Points: double triples are shifted, anything else is kept as is.
        ListTag points = strand.getList("points", Tag.TAG_LIST);
        if (!points.isEmpty()) {
            ListTag remapped = new ListTag();
            for (int i = 0; i < points.size(); i++) {
                ListTag p = points.getList(i);
                // Only three-element points are shifted. Any other entry is copied unchanged, so
                // the list keeps its length and order.
                if (p.size() == 3) {
                    ListTag np = new ListTag();
                    np.add(DoubleTag.valueOf(p.getDouble(0) + dx));
                    np.add(DoubleTag.valueOf(p.getDouble(1) + dy));
                    np.add(DoubleTag.valueOf(p.getDouble(2) + dz));
                    remapped.add(np);
                } else {
                    remapped.add(p);
                }
            }
            strand.put("points", remapped);
        }
    }

    // A strand spans two bodies when its anchors lie on different sides of the plot boundary, or when
    // some attachments are bound to a sub-level and others are not.
    private static boolean lorrevex$spansTwoBodies(CompoundTag strand, BlockPos start, BlockPos end) {
        // Plot space by anchors alone; the sub-level check below catches mixed bindings within the
        // same space.
        if (lorrevex$isPlotSpace(start) != lorrevex$isPlotSpace(end)) return true;
        ListTag attachments = strand.getList("attachments", Tag.TAG_COMPOUND);
        boolean anyBound = false;
        boolean anyFree = false;
        for (int i = 0; i < attachments.size(); i++) {
            if (attachments.getCompound(i).contains("subLevelID")) anyBound = true;
            else anyFree = true;
        }
        // All bound or all free both count as a single body.
        return anyBound && anyFree;
    }

    /** True if X or Z is at or beyond the plot-space threshold. */
    private static boolean lorrevex$isPlotSpace(BlockPos pos) {
        // Y is ignored; only X or Z beyond ±1,000,000 marks plot space.
        return Math.abs(pos.getX()) >= LORREVEX_PLOT_SPACE_THRESHOLD
                || Math.abs(pos.getZ()) >= LORREVEX_PLOT_SPACE_THRESHOLD;
    }

    /** The saved blockAttachment position of the given attachment point, or null. */
    @Nullable
    private static BlockPos lorrevex$readAttachment(CompoundTag strand, String which) {
        ListTag attachments = strand.getList("attachments", Tag.TAG_COMPOUND);
        for (int i = 0; i < attachments.size(); i++) {
            CompoundTag a = attachments.getCompound(i);
            // The first attachment with a matching point name wins; duplicates after it are
            // ignored.
            if (!which.equals(a.getString("point"))) continue;
            // int-array format first, then the int-list fallback.
            int[] arr = a.getIntArray("blockAttachment");
            if (arr.length == 3) return new BlockPos(arr[0], arr[1], arr[2]);
            ListTag list = a.getList("blockAttachment", Tag.TAG_INT);
            if (list.size() == 3)
                return new BlockPos(list.getInt(0), list.getInt(1), list.getInt(2));
        }
        // Null when the point is missing or its position is malformed, which makes read leave the
        // tag untouched.
        return null;
    }

    /** The saved rope id, as a UUID tag or a string; null if absent or malformed. */
    @Nullable
    private static UUID lorrevex$readUuid(CompoundTag strand) {
        try {
            // A UUID tag is preferred. A string id is parsed, and a malformed string ends up as
            // null through the catch.
            if (strand.hasUUID("uuid")) return strand.getUUID("uuid");
            String s = strand.getString("uuid");
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (Exception e) {
            return null;
        }
    }
}
