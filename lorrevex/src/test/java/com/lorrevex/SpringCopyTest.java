/*
 * Checks how paired springs are saved and re-paired when copied. A paired spring writes its own
 * position to LorrevexOrigin, and a copy read elsewhere shifts its partner by the difference. A
 * server tick later clears the partner when no spring stands at the shifted position in a loaded
 * chunk. Unpaired springs and client packets write no origin. A spring paired aboard a ship comes
 * up unpaired, and reads in place or across the plot boundary keep the partner as saved.
 */
package com.lorrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorrevex.mixin.SpringBlockEntityAccessor;

import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Test;

class SpringCopyTest extends GameTest {
    static final BlockEntityType<SpringBlockEntity> SPRING = new BlockEntityType<>();
    static final Block SPRING_BLOCK = new Block();

    SpringBlockEntity spring(int x, BlockPos partner) {
        SpringBlockEntity spring = new SpringBlockEntity(SPRING, new BlockPos(x, 64, 0), SPRING_BLOCK.defaultBlockState());
        // A null partner leaves the spring unpaired; the second argument is null wherever the
        // partner is not aboard a ship.
        spring.setPartnerPos(partner, null);
        level.setBlockEntity(spring);
        return spring;
    }

    static CompoundTag save(SpringBlockEntity spring) {
        CompoundTag tag = new CompoundTag();
        spring.write(tag, null, false);
        return tag;
    }

    static BlockPos partner(SpringBlockEntity spring) {
        return ((SpringBlockEntityAccessor) spring).lorrevex$getPartnerPos();
    }

    @Test
    void pastedPairStaysPaired() {
        CompoundTag savedA = save(spring(0, new BlockPos(5, 64, 0))), savedB = save(spring(5, new BlockPos(0, 64, 0)));
        // The origin is spring A's own position, stored with BlockPos.asLong.
        assertEquals(new BlockPos(0, 64, 0).asLong(), savedA.getLong("LorrevexOrigin"));
        SpringBlockEntity copyA = spring(10, null), copyB = spring(15, null);
        copyA.read(savedA, null, false);
        copyB.read(savedB, null, false);
        server.tickServer();
        // Both copies are moved by 10, so the partners 5 and 0 become 15 and 10, and each points
        // at the other copy.
        assertEquals(new BlockPos(15, 64, 0), partner(copyA));
        assertEquals(new BlockPos(10, 64, 0), partner(copyB));
    }

    @Test
    void originIsSavedForPairedSpringsOnly() {
        assertFalse(save(spring(0, null)).contains("LorrevexOrigin"));
        CompoundTag packet = new CompoundTag();
        // clientPacket true is a client sync, so no origin goes into it.
        spring(5, new BlockPos(0, 64, 0)).write(packet, null, true);
        assertFalse(packet.contains("LorrevexOrigin"));
    }

    @Test
    void springPastedAloneIsUnpairedOnceItsPartnersChunkIsLoaded() {
        CompoundTag saved = save(spring(0, new BlockPos(40, 64, 0)));
        SpringBlockEntity copy = spring(20, null);
        copy.read(saved, null, false);
        // Saved partner 40 plus the copy's offset of 20 gives 60, which is in chunk 3.
        server.tickServer(); // x = 60 is in a chunk that is not loaded
        assertEquals(new BlockPos(60, 64, 0), partner(copy));
        level.setChunkLoaded(3, 0, true);
        // With the chunk loaded and no spring at x 60, the tick unpairs the copy.
        server.tickServer();
        assertNull(partner(copy));
    }

    @Test
    void springPairedAboardAShipIsUnpairedWhenPasted() {
        SpringBlockEntity original = spring(0, null);
        // The second argument gives the partner a ship body, and the read alone, with no tick,
        // clears it.
        original.setPartnerPos(new BlockPos(1_000_000, 64, 0), UUID.randomUUID());
        CompoundTag saved = save(original);
        SpringBlockEntity copy = spring(10, null);
        copy.read(saved, null, false);
        assertNull(partner(copy));
    }

    @Test
    void springReadInPlaceOrAcrossThePlotBoundaryKeepsItsPartner() {
        SpringBlockEntity inPlace = spring(0, new BlockPos(5, 64, 0));
        // Reading at its own position is an offset of 0; the partner is kept even though no spring
        // stands at x 5.
        inPlace.read(save(inPlace), null, false);
        server.tickServer(); // no spring at 5: not checked all the same
        assertEquals(new BlockPos(5, 64, 0), partner(inPlace));

        SpringBlockEntity assembled = spring(1_000_000, null);
        // A tag saved at x 0 read at x 1,000,000 keeps partner x 5 instead of shifting it.
        assembled.read(save(spring(0, new BlockPos(5, 64, 0))), null, false);
        assertEquals(new BlockPos(5, 64, 0), partner(assembled));
    }
}
