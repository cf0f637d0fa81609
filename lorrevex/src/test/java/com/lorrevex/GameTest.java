/*
 * Gives each test its own server and level with a block of loaded chunks. It also places
 * connectors, reads a holder's rope id and owned strand through the mod's accessor mixin, builds a
 * connector's saved rope, and captures what is printed to System.err. The mods are loaded once per
 * test class before any test, and the server is stopped after each test.
 */
package com.lorrevex;

import com.lorrevex.mixin.RopeStrandHolderBehaviorAccessor;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import example.CopyPasteExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.ModLoader;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/** The game's side for the tests: the mod loaded as the loader does, one server, one level with chunks -1..2 loaded. */
abstract class GameTest {
    /**
     * JUnit makes a new instance for each test method by default, so no server or level is shared
     * between tests.
     */
    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level = server.createLevel();

    @BeforeAll
    static void loadMods() throws Exception {
        ModLoader.loadMods();
    }

    GameTest() {
        // Chunks -1..2 on both axes cover blocks -16..47, so positions such as x 50 (chunk 3) or z
        // 200 start out unloaded.
        for (int x = -1; x <= 2; x++) for (int z = -1; z <= 2; z++) level.setChunkLoaded(x, z, true);
    }

    @AfterEach
    void stopServer() {
        server.stopServer();
    }

    RopeStrandHolderBehavior connector(int x, int y, int z) {
        return CopyPasteExample.placeConnector(level, new BlockPos(x, y, z));
    }

    static CompoundTag save(RopeStrandHolderBehavior holder) {
        return CopyPasteExample.save(holder);
    }

    static UUID attached(RopeStrandHolderBehavior holder) {
        // The cast only works once the mixin is applied to RopeStrandHolderBehavior.
        return ((RopeStrandHolderBehaviorAccessor) holder).lorrevex$getAttachedRopeID();
    }

    static ServerRopeStrand strand(RopeStrandHolderBehavior holder) {
        return ((RopeStrandHolderBehaviorAccessor) holder).lorrevex$getOwnedServerStrand();
    }

    /** A connector's save with an owned rope from start to end. */
    static CompoundTag savedRope(BlockPos start, BlockPos end) {
        // Both points sit at block centres, 0.5 in from each anchor's corner, and both attachments
        // are in the world (null body).
        ServerRopeStrand strand = new ServerRopeStrand(UUID.randomUUID(), new ArrayList<>(List.of(
                new Vector3d(start.getX() + 0.5, start.getY() + 0.5, start.getZ() + 0.5), new Vector3d(end.getX() + 0.5, end.getY() + 0.5, end.getZ() + 0.5))));
        strand.setAttachment(RopeAttachmentPoint.START, new RopeAttachment(start, null));
        strand.setAttachment(RopeAttachmentPoint.END, new RopeAttachment(end, null));
        CompoundTag tag = new CompoundTag();
        // These are the keys RopeStrandHolderBehavior.read looks for: OwnStrand true plus a Strand
        // compound gives an owned strand, and HasRopeAttached gives the rope id.
        tag.putBoolean("OwnStrand", true);
        tag.put("Strand", strand.write());
        tag.putUUID("HasRopeAttached", strand.getUUID());
        return tag;
    }

    /** What the mod logs while the action runs. */
    static String logOf(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The stream auto-flushes, so nothing printed is held back when it is read.
        System.setErr(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            // Restoring in finally keeps System.err from staying redirected when the action
            // throws.
            System.setErr(err);
        }
        // Decoded with the platform's default charset.
        return log.toString();
    }
}
