// Stand-in for the rope mod's ServerRopeStrand (not its code): a rope between two attachments, with its
// points, its extension goal and the constraint that joins the two bodies it is tied to.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public class ServerRopeStrand {
    private final UUID uuid;
    private final Map<RopeAttachmentPoint, RopeAttachment> attachments = new EnumMap<>(RopeAttachmentPoint.class);
    private final List<Vector3d> points;
    private double extension;
    private boolean constrained;

    public ServerRopeStrand(UUID uuid, List<Vector3d> points) {
        this.uuid = uuid;
        this.points = points;
    }

    public UUID getUUID() {
        return uuid;
    }

    public RopeAttachment getAttachment(RopeAttachmentPoint point) {
        return attachments.get(point);
    }

    public void setAttachment(RopeAttachmentPoint point, RopeAttachment attachment) {
        attachments.put(point, attachment);
    }

    public List<Vector3d> getPoints() {
        return points;
    }

    public boolean areAttachmentsLoaded(ServerLevel level) {
        return attachments.values().stream().allMatch(a -> level.hasChunkAt(a.blockAttachment()));
    }

    /** Joins the bodies that the two ends are tied to. */
    public void reattachConstraints(ServerLevel level) {
        BlockPos start = getAttachment(RopeAttachmentPoint.START).blockAttachment();
        BlockPos end = getAttachment(RopeAttachmentPoint.END).blockAttachment();
        constrained = level.hasChunkAt(start) && level.hasChunkAt(end);
    }

    public void removeConstraints() {
        constrained = false;
    }

    public boolean isConstrained() {
        return constrained;
    }

    /** The extension goal. */
    public double getExtension() {
        return extension;
    }

    public void updateFirstSegmentExtension(double extension) {
        this.extension = extension;
    }

    /** The rope's current length along its points. */
    public double getCurrentExtension() {
        double length = 0;
        for (int i = 1; i < points.size(); i++) length += points.get(i - 1).distance(points.get(i));
        return length;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", uuid);
        ListTag list = new ListTag();
        attachments.forEach((point, a) -> {
            CompoundTag at = new CompoundTag();
            at.putString("point", point.name());
            at.putIntArray("blockAttachment", new int[] { a.blockAttachment().getX(), a.blockAttachment().getY(), a.blockAttachment().getZ() });
            if (a.subLevelID() != null) at.putUUID("subLevelID", a.subLevelID());
            list.add(at);
        });
        tag.put("attachments", list);
        ListTag pointList = new ListTag();
        for (Vector3d p : points) {
            ListTag xyz = new ListTag();
            xyz.addAll(List.of(DoubleTag.valueOf(p.x), DoubleTag.valueOf(p.y), DoubleTag.valueOf(p.z)));
            pointList.add(xyz);
        }
        tag.put("points", pointList);
        return tag;
    }

    public static ServerRopeStrand read(CompoundTag tag) {
        List<Vector3d> points = new ArrayList<>();
        ListTag pointList = tag.getList("points", Tag.TAG_LIST);
        for (int i = 0; i < pointList.size(); i++) {
            ListTag xyz = pointList.getList(i);
            points.add(new Vector3d(xyz.getDouble(0), xyz.getDouble(1), xyz.getDouble(2)));
        }
        ServerRopeStrand strand = new ServerRopeStrand(tag.getUUID("uuid"), points);
        ListTag list = tag.getList("attachments", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag at = list.getCompound(i);
            int[] xyz = at.getIntArray("blockAttachment");
            if (xyz.length != 3) {
                ListTag ints = at.getList("blockAttachment", Tag.TAG_INT);
                xyz = new int[] { ints.getInt(0), ints.getInt(1), ints.getInt(2) };
            }
            strand.setAttachment(RopeAttachmentPoint.valueOf(at.getString("point")), new RopeAttachment(new BlockPos(xyz[0], xyz[1], xyz[2]),
                    at.hasUUID("subLevelID") ? at.getUUID("subLevelID") : null));
        }
        return strand;
    }
}
