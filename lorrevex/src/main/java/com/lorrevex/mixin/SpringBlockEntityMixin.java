package com.lorrevex.mixin;

import com.lorrevex.LorreVexMod;

import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Keeps copied spring pairs together. A paired spring saves its own position next to its partner;
 * when it is read back at a different position outside ship plots (and outside a sub-level schematic
 * load), the partner position is shifted by the same offset. A spring that was paired to a spring
 * aboard a ship is unpaired instead.
 *
 * <p>On the first server tick after such a shift, once the partner's chunk is loaded, the spring is
 * unpaired unless the spring at the new partner position points back at it.
 */
@Mixin(value = SpringBlockEntity.class, remap = false)
public abstract class SpringBlockEntityMixin {
    /**
     * Written only on server saves of a paired spring; read uses it to detect that the spring
     * moved.
     */
    @Unique private static final String LORREVEX_ORIGIN = "LorrevexOrigin";
    // Coordinates at or beyond this magnitude on x or z are treated as ship-plot space.
    @Unique private static final int LORREVEX_PLOT_SPACE_THRESHOLD = 1_000_000;

    @Shadow protected BlockPos partnerPos;

    // Set when read re-pointed the partner; the next server tick verifies the pairing.
    @Unique private boolean lorrevex$pendingPairCheck = false;
    private static boolean lorrevex$warnedShipPartner = false;
    /**
     * One-shot static log flags shared by all springs; never reset.
     */
    private static boolean lorrevex$warnedUnpaired = false;

    @Shadow
    public abstract void setPartnerPos(BlockPos pos, UUID subLevelId);

    @Inject(method = "write", at = @At("HEAD"), remap = false)
    private void lorrevex$saveOrigin(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Unpaired springs save no origin, so read skips them.
        if (clientPacket || partnerPos == null) return;
        tag.putLong(LORREVEX_ORIGIN, ((BlockEntity) (Object) this).getBlockPos().asLong());
    }

    @Inject(method = "read", at = @At("HEAD"), remap = false)
    private void lorrevex$fixCopiedPair(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Both the origin and the "Goal" long must be present; anything else is left to the stock
        // read.
        if (clientPacket || !tag.contains(LORREVEX_ORIGIN, Tag.TAG_LONG) || !tag.contains("Goal", Tag.TAG_LONG)) return;

        BlockPos bePos = ((BlockEntity) (Object) this).getBlockPos();
        BlockPos origin = BlockPos.of(tag.getLong(LORREVEX_ORIGIN));
        if (origin.equals(bePos)) {
            // Not moved.
            return;
        }
        if (lorrevex$isPlotSpace(bePos) || lorrevex$isPlotSpace(origin)) {
            // Plot transfer, not a copy.
            return;
        }
        // A sub-level schematic load shifts positions itself, so the pair is left as saved.
        if (SubLevelSchematicSerializationContext.getCurrentContext() != null) {
            return;
        }
        // A partner inside a sub-level cannot be found by world offset, so the pairing is dropped.
        if (tag.hasUUID("GoalSubLevel")) {
            tag.remove("Goal");
            tag.remove("GoalSubLevel");
            if (!lorrevex$warnedShipPartner) {
                lorrevex$warnedShipPartner = true;
                LorreVexMod.LOGGER.info("[lorrevex] copied spring at {} was paired to a spring aboard a ship - unpaired, no re-link possible (further occurrences silent)", bePos.toShortString());
            }
            return;
        }
        // The copied partner sits at the same offset from this spring as the original one did.
        BlockPos goal = BlockPos.of(tag.getLong("Goal"));
        BlockPos partner = goal.offset(bePos.subtract(origin));
        tag.putLong("Goal", partner.asLong());
        lorrevex$pendingPairCheck = true;
        LorreVexMod.LOGGER.info("[lorrevex] copied spring at {} (was saved at {}): partner re-pointed {} -> {}", bePos.toShortString(), origin.toShortString(), goal.toShortString(), partner.toShortString());
    }

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void lorrevex$checkPairIsMutual(CallbackInfo ci) {
        // The flag is not saved, so the check only runs in the session in which read re-pointed
        // the partner.
        if (!lorrevex$pendingPairCheck) return;
        BlockEntity self = (BlockEntity) (Object) this;
        Level level = self.getLevel();
        if (level == null || level.isClientSide) return;

        // Reads the field after the stock read, so it reflects the rewritten "Goal".
        BlockPos target = partnerPos;
        if (target == null) {
            lorrevex$pendingPairCheck = false;
            return;
        }
        // The flag stays set, so the check repeats every server tick until the chunk loads.
        if (!level.hasChunkAt(target)) {
            // Wait until the partner's chunk is loaded.
            return;
        }
        // Cleared before the lookup, so the verification runs at most once per shift.
        lorrevex$pendingPairCheck = false;
        BlockEntity be = level.getBlockEntity(target);
        BlockPos back = be instanceof SpringBlockEntity ? ((SpringBlockEntityAccessor) be).lorrevex$getPartnerPos() : null;
        // A pairing is kept only when the partner points back at exactly this position; a missing
        // or non-spring partner yields null and unpairs.
        if (self.getBlockPos().equals(back)) return;

        setPartnerPos(null, null);
        if (!lorrevex$warnedUnpaired) {
            lorrevex$warnedUnpaired = true;
            LorreVexMod.LOGGER.info("[lorrevex] copied spring at {} has no matching spring at {} (rotated or partial paste?) - unpaired, Simulated will drop it (further occurrences silent)", self.getBlockPos().toShortString(), target.toShortString());
        }
    }

    @Unique
    private static boolean lorrevex$isPlotSpace(BlockPos pos) {
        // Same test as the holder mixin: |x| or |z| at or above 1,000,000, with y ignored.
        return Math.abs(pos.getX()) >= LORREVEX_PLOT_SPACE_THRESHOLD || Math.abs(pos.getZ()) >= LORREVEX_PLOT_SPACE_THRESHOLD;
    }
}
