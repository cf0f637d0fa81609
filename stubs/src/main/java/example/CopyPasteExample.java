// Example of the game's part (not the game's code): loads the mod, ties a rope between two connectors, pastes
// both 10 blocks east as a structure block does (their saved NBT read at the new positions), ticks the
// server until the mod's re-link queue has run, and prints both ropes.
package example;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlock;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.network.packets.rope.ClientboundRopeDataPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.loading.ModLoader;

public final class CopyPasteExample {
    public static final RopeHolderBlock CONNECTOR = new RopeHolderBlock();
    public static final BlockEntityType<SmartBlockEntity> CONNECTOR_TYPE = new BlockEntityType<>();

    public static void main(String[] args) throws Exception {
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.createLevel();
        level.setChunkLoaded(0, 0, true);
        level.setChunkLoaded(1, 0, true);
        RopeStrandHolderBehavior a = placeConnector(level, new BlockPos(0, 64, 0));
        RopeStrandHolderBehavior b = placeConnector(level, new BlockPos(5, 64, 0));
        a.createRope(b, false);
        CompoundTag savedA = save(a), savedB = save(b);

        RopeStrandHolderBehavior copyA = placeConnector(level, new BlockPos(10, 64, 0));
        RopeStrandHolderBehavior copyB = placeConnector(level, new BlockPos(15, 64, 0));
        copyA.blockEntity.read(savedA, null, false);
        copyB.blockEntity.read(savedB, null, false);
        for (int tick = 0; tick < 3; tick++) server.tickServer();

        print("copy", copyA, copyB);
        print("original", a, b);
        server.stopServer();
    }

    /** Places a rope connector block with its block entity. */
    public static RopeStrandHolderBehavior placeConnector(Level level, BlockPos pos) {
        SmartBlockEntity be = new SmartBlockEntity(CONNECTOR_TYPE, pos, CONNECTOR.defaultBlockState());
        RopeStrandHolderBehavior holder = new RopeStrandHolderBehavior(be);
        be.attachBehaviourLate(holder);
        level.setBlockEntity(be);
        return holder;
    }

    /** The block entity's world save. */
    public static CompoundTag save(RopeStrandHolderBehavior holder) {
        CompoundTag tag = new CompoundTag();
        holder.blockEntity.write(tag, null, false);
        return tag;
    }

    private static void print(String name, RopeStrandHolderBehavior owner, RopeStrandHolderBehavior partner) {
        ClientboundRopeDataPacket rope = owner.makeUpdatePacket();
        CompoundTag partnerTag = save(partner);
        System.out.println(name + " rope " + rope.ropeId() + ": " + rope.start().toShortString() + " -> " + rope.end().toShortString()
                + ", " + rope.pointCount() + " points; partner holds "
                + (partnerTag.hasUUID("HasRopeAttached") ? partnerTag.getUUID("HasRopeAttached") : "no rope"));
    }
}
