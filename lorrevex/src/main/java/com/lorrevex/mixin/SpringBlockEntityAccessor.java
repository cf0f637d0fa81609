package com.lorrevex.mixin;

import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to {@link SpringBlockEntity}'s {@code partnerPos} from outside the spring itself, used by
 * {@link SpringBlockEntityMixin} to check that a pairing is mutual.
 */
@Mixin(value = SpringBlockEntity.class, remap = false)
public interface SpringBlockEntityAccessor {
    /**
     * The nullable return mirrors the field, which is null for an unpaired spring.
     */
    @Accessor(value = "partnerPos", remap = false)
    @Nullable BlockPos lorrevex$getPartnerPos();
}
