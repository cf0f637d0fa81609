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
 * <p>Two fixes for Simulated's {@code RopeStrandHolderBehavior}:
 *
 * <p><b>Null-strand guard for {@code makeUpdatePacket}</b> - a connector without an owned server strand
 * gets an empty packet at its own position instead of failing.
 *
 * <p><b>Moved strand handling in {@code read}</b> - when the saved strand's START anchor is not this
 * holder's position, the holder was moved or copied:
 * <ul>
 * <li>in the world (neither position in plot space): the stale strand is stripped and, unless its END
 * lies in plot space, a re-link is queued toward the partner at the same relative offset;</li>
 * <li>across the plot boundary: strands spanning two bodies and winch-owned strands are left to
 * Simulated's native handling, every other strand is shifted by the holder's offset.</li>
 * </ul>
 */
@Mixin(value = RopeStrandHolderBehavior.class, remap = false)
public abstract class RopeStrandHolderBehaviorMixin {
    // Coordinates at or beyond this magnitude on x or z are treated as ship-plot space.
    private static final int LORREVEX_PLOT_SPACE_THRESHOLD = 1_000_000;

    // Suppress the makeUpdatePacket log after its first occurrence.
    private static boolean lorrevex$warnedNullStrand = false;

    // Same suppression shape for the plot-transfer notices.
    private static boolean lorrevex$warnedWinchHandoff = false;
    /**
     * Static one-shot log flags shared by every holder; never reset.
     */
    private static boolean lorrevex$warnedTwoBodies = false;

    @Inject(method = "makeUpdatePacket", at = @At("HEAD"), cancellable = true, remap = false)
    private void lorrevex$guardNullStrand(CallbackInfoReturnable<ClientboundRopeDataPacket> cir) {
        RopeStrandHolderBehaviorAccessor self = (RopeStrandHolderBehaviorAccessor) (Object) this;
        // A holder that owns a strand takes the stock path unchanged.
        if (self.lorrevex$getOwnedServerStrand() != null) {
            return;
        }
        RopeStrandHolderBehavior behavior = (RopeStrandHolderBehavior) (Object) this;
        BlockPos pos = behavior.blockEntity.getBlockPos();
        java.util.UUID id = self.lorrevex$getAttachedRopeID();
        // Falls back to the all-zero UUID so the packet constructor always receives an id.
        if (id == null) {
            id = new java.util.UUID(0L, 0L);
        }
        if (!lorrevex$warnedNullStrand) {
            lorrevex$warnedNullStrand = true;
            LorreVexMod.LOGGER.warn("[lorrevex] null-strand connector at {} would have crashed makeUpdatePacket - sending empty packet instead (further occurrences silent)", pos.toShortString());
        }
        // Empty point list and both ends at this holder's position: the client receives a rope
        // with no geometry.
        cir.setReturnValue(new ClientboundRopeDataPacket(0, pos, id, List.of(), pos, pos));
    }

    @Inject(method = "read", at = @At("HEAD"), remap = false)
    private void lorrevex$fixCopiedStrand(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Tag type 10 is compound; client sync packets are left untouched.
        if (clientPacket || !tag.contains("Strand", 10)) return;

        RopeStrandHolderBehavior self = (RopeStrandHolderBehavior) (Object) this;
        BlockPos bePos = self.blockEntity.getBlockPos();
        CompoundTag strand = tag.getCompound("Strand");
        BlockPos start = lorrevex$readAttachment(strand, "START");
        BlockPos end = lorrevex$readAttachment(strand, "END");
        // A null START or END means the attachment list could not be parsed, so the tag is passed
        // to Simulated unchanged.
        if (start == null || end == null || start.equals(bePos)) {
            // The strand still starts at this holder (or can't be read): nothing moved.
            return;
        }
        boolean bePlot = lorrevex$isPlotSpace(bePos);
        boolean startPlot = lorrevex$isPlotSpace(start);
        if (!bePlot && !startPlot) {
            // Copied within the world: the saved strand still belongs to the original holder.
            UUID staleUuid = lorrevex$readUuid(strand);
            // The relative-offset guess is meaningless when the partner lives in plot coordinates.
            if (lorrevex$isPlotSpace(end)) {
                // Partner sits on an assembled ship: nothing to re-link to, just drop the ghost.
                tag.remove("Strand");
                tag.remove("HasRopeAttached");
                // All three keys are cleared so read sees a holder with no owned strand.
                tag.putBoolean("OwnStrand", false);
                LorreVexMod.LOGGER.info("[lorrevex] copied connector at {} was roped to an assembled ship (end={} in plot) - ghost stripped, no re-link possible", bePos.toShortString(), end.toShortString());
                return;
            }
            // The copied partner sits at the same offset from this holder as the original one did.
            BlockPos partnerPos = end.offset(bePos.subtract(start));
            // The stale UUID goes with the request; the tag still carries the old strand for read
            // until the removals below.
            LorreVexQueue.enqueue(bePos, partnerPos, staleUuid);
            tag.remove("Strand");
            tag.remove("HasRopeAttached");
            tag.putBoolean("OwnStrand", false);
            LorreVexMod.LOGGER.info("[lorrevex] copied rope connector at {} (was saved at {}): stale strand stripped, re-link queued toward {}", bePos.toShortString(), start.toShortString(), partnerPos.toShortString());
            return;
        }

        // Holder crossed the plot boundary (assembly/disassembly).
        if (lorrevex$spansTwoBodies(strand, start, end)) {
            if (!lorrevex$warnedTwoBodies) {
                lorrevex$warnedTwoBodies = true;
                LorreVexMod.LOGGER.info("[lorrevex] strand at {} spans two bodies (anchors in different spaces) - plot transfer handed to Simulated's native handling, NOT remapped (further occurrences silent)", bePos.toShortString());
            }
            return;
        }
        if (self.blockEntity instanceof RopeWinchBlockEntity) {
            if (!lorrevex$warnedWinchHandoff) {
                lorrevex$warnedWinchHandoff = true;
                LorreVexMod.LOGGER.info("[lorrevex] winch owner at {} - plot transfer handed to Simulated's native handling (not remapped; further occurrences silent)", bePos.toShortString());
            }
            return;
        }
        // The edit is made in place on the "Strand" compound, so the stock read that follows sees
        // the shifted positions.
        lorrevex$remapStrand(strand, bePos.subtract(start));
        LorreVexMod.LOGGER.info("[lorrevex] plot transfer REMAPPED (assembly/disassembly): be={} start={} rope kept {}", bePos.toShortString(), start.toShortString(), strand.getString("uuid"));
    }

    /** Shifts every attachment position and strand point in {@code strand} by {@code delta}. */
    private static void lorrevex$remapStrand(CompoundTag strand, BlockPos delta) {
        // delta is this holder's position minus the saved START, so START itself lands on the
        // holder's position.
        int dx = delta.getX(), dy = delta.getY(), dz = delta.getZ();

        ListTag attachments = strand.getList("attachments", Tag.TAG_COMPOUND);
        for (int i = 0; i < attachments.size(); i++) {
            CompoundTag a = attachments.getCompound(i);
            // Attachment positions may be stored as an int array or as a list of ints; keep whichever
            // shape the tag carries.
            int[] arr = a.getIntArray("blockAttachment");
            // getIntArray yields an empty array when the key is not an int array, which sends the
            // tag to the list form.
            if (arr.length == 3) {
                a.putIntArray("blockAttachment", new int[]{arr[0] + dx, arr[1] + dy, arr[2] + dz});
            } else {
                ListTag list = a.getList("blockAttachment", Tag.TAG_INT);
                // Attachments in neither three-int shape are left unshifted.
                if (list.size() == 3) {
                    ListTag moved = new ListTag();
                    moved.add(IntTag.valueOf(list.getInt(0) + dx));
                    moved.add(IntTag.valueOf(list.getInt(1) + dy));
                    moved.add(IntTag.valueOf(list.getInt(2) + dz));
                    a.put("blockAttachment", moved);
                }
            }
        }

        // Points are lists of three doubles.
        ListTag points = strand.getList("points", Tag.TAG_LIST);
        if (!points.isEmpty()) {
            ListTag remapped = new ListTag();
            for (int i = 0; i < points.size(); i++) {
                ListTag p = points.getList(i);
                if (p.size() == 3) {
                    ListTag np = new ListTag();
                    np.add(DoubleTag.valueOf(p.getDouble(0) + dx));
                    np.add(DoubleTag.valueOf(p.getDouble(1) + dy));
                    np.add(DoubleTag.valueOf(p.getDouble(2) + dz));
                    remapped.add(np);
                } else {
                    // Malformed points are kept as they are so the list length and order stay
                    // aligned with the original.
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

    /**
     * Absolute values, so negative coordinates at or below -1,000,000 are plot space too; y is
     * ignored.
     */
    private static boolean lorrevex$isPlotSpace(BlockPos pos) {
        return Math.abs(pos.getX()) >= LORREVEX_PLOT_SPACE_THRESHOLD || Math.abs(pos.getZ()) >= LORREVEX_PLOT_SPACE_THRESHOLD;
    }

    @Nullable
    private static BlockPos lorrevex$readAttachment(CompoundTag strand, String which) {
        ListTag attachments = strand.getList("attachments", Tag.TAG_COMPOUND);
        for (int i = 0; i < attachments.size(); i++) {
            CompoundTag a = attachments.getCompound(i);
            // Returns the first attachment whose point matches; duplicate entries after it are
            // ignored.
            if (which.equals(a.getString("point"))) {
                int[] arr = a.getIntArray("blockAttachment");
                if (arr.length == 3) return new BlockPos(arr[0], arr[1], arr[2]);
                ListTag list = a.getList("blockAttachment", Tag.TAG_INT);
                if (list.size() == 3) return new BlockPos(list.getInt(0), list.getInt(1), list.getInt(2));
            }
        }
        return null;
    }

    // The strand UUID may be stored as a UUID tag or as a string; null when missing or malformed.
    @Nullable
    private static UUID lorrevex$readUuid(CompoundTag strand) {
        // UUID.fromString throws on malformed text; the catch turns that into null.
        try {
            if (strand.hasUUID("uuid")) return strand.getUUID("uuid");
            String s = strand.getString("uuid");
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (Exception e) {
            return null;
        }
    }
}
