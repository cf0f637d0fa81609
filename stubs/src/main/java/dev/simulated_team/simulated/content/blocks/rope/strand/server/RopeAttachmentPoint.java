// Stand-in for the rope mod's RopeAttachmentPoint (not its code): the two ends of a rope.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

public enum RopeAttachmentPoint {
    START, END
}
