// Stand-in for the rope mod's SpringBlockEntity (not its code): a spring paired with a partner spring.
package dev.simulated_team.simulated.content.blocks.spring;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpringBlockEntity extends SmartBlockEntity {
    @Nullable protected BlockPos partnerPos;
    @Nullable private UUID partnerSubLevel;

    public SpringBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Pairs with the spring at pos (on the sub-level subLevelId, null for the world); null unpairs. */
    public void setPartnerPos(@Nullable BlockPos pos, @Nullable UUID subLevelId) {
        partnerPos = pos;
        partnerSubLevel = subLevelId;
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (partnerPos != null) tag.putLong("Goal", partnerPos.asLong());
        if (partnerSubLevel != null) tag.putUUID("GoalSubLevel", partnerSubLevel);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        partnerPos = tag.contains("Goal", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("Goal")) : null;
        partnerSubLevel = tag.hasUUID("GoalSubLevel") ? tag.getUUID("GoalSubLevel") : null;
    }
}
