// Stand-in for the rope mod's RopeWinchBlockEntity (not its code): a winch, which holds a rope.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RopeWinchBlockEntity extends SmartBlockEntity {
    public RopeWinchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        attachBehaviourLate(new RopeStrandHolderBehavior(this));
    }
}
