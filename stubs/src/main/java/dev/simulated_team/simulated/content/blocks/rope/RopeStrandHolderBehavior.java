// Stand-in for the rope mod's RopeStrandHolderBehavior (not its code): the rope end of a connector. The
// connector that started a rope owns its strand; both ends hold the rope's id.
package dev.simulated_team.simulated.content.blocks.rope;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import dev.simulated_team.simulated.network.packets.rope.ClientboundRopeDataPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.joml.Vector3d;

public class RopeStrandHolderBehavior extends BlockEntityBehaviour {
    public static final BehaviourType<RopeStrandHolderBehavior> TYPE = new BehaviourType<>();
    /** The longest rope, in blocks between the two connectors' centres. */
    public static final double MAX_ROPE_LENGTH = 32.0;

    @Nullable private UUID attachedRopeID;
    @Nullable private ServerRopeStrand ownedServerStrand;

    public RopeStrandHolderBehavior(SmartBlockEntity blockEntity) {
        super(blockEntity);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /** Ties a new rope from this connector to the other; refused beyond the maximum length or when an end holds a rope. */
    public boolean createRope(RopeStrandHolderBehavior other, boolean simulate) {
        BlockPos from = blockEntity.getBlockPos(), to = other.blockEntity.getBlockPos();
        Vector3d a = new Vector3d(from.getX() + 0.5, from.getY() + 0.5, from.getZ() + 0.5);
        Vector3d b = new Vector3d(to.getX() + 0.5, to.getY() + 0.5, to.getZ() + 0.5);
        if (other == this || attachedRopeID != null || other.attachedRopeID != null || a.distance(b) > MAX_ROPE_LENGTH) return false;
        if (simulate) return true;
        ServerRopeStrand strand = new ServerRopeStrand(UUID.randomUUID(), new ArrayList<>(List.of(a, b)));
        strand.setAttachment(RopeAttachmentPoint.START, new RopeAttachment(from, null));
        strand.setAttachment(RopeAttachmentPoint.END, new RopeAttachment(to, null));
        ownedServerStrand = strand;
        attachedRopeID = other.attachedRopeID = strand.getUUID();
        return true;
    }

    /** Lets go of the rope; an owned strand goes with it. */
    public void detachRope() {
        attachedRopeID = null;
        ownedServerStrand = null;
    }

    @Override
    public void tick() {
        destroyRopeIfAttachmentBroken();
    }

    /** Drops the owned rope when its END anchor holds no rope connector. */
    private void destroyRopeIfAttachmentBroken() {
        if (ownedServerStrand == null) return;
        RopeAttachment end = ownedServerStrand.getAttachment(RopeAttachmentPoint.END);
        if (end != null && get(blockEntity.getLevel(), end.blockAttachment(), TYPE) != null) return;
        detachRope();
    }

    public ClientboundRopeDataPacket makeUpdatePacket() {
        List<Vector3d> points = ownedServerStrand.getPoints();
        return new ClientboundRopeDataPacket(points.size(), blockEntity.getBlockPos(), ownedServerStrand.getUUID(), List.copyOf(points),
                ownedServerStrand.getAttachment(RopeAttachmentPoint.START).blockAttachment(),
                ownedServerStrand.getAttachment(RopeAttachmentPoint.END).blockAttachment());
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putBoolean("OwnStrand", ownedServerStrand != null);
        if (ownedServerStrand != null) tag.put("Strand", ownedServerStrand.write());
        if (attachedRopeID != null) tag.putUUID("HasRopeAttached", attachedRopeID);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        attachedRopeID = tag.hasUUID("HasRopeAttached") ? tag.getUUID("HasRopeAttached") : null;
        ownedServerStrand = tag.getBoolean("OwnStrand") && tag.contains("Strand", Tag.TAG_COMPOUND)
                ? ServerRopeStrand.read(tag.getCompound("Strand")) : null;
    }
}
