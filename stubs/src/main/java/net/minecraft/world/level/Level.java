// Stand-in for the game's Level (not the game's code): blocks, block entities and the set of loaded chunks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();

    public Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) loadedChunks.add(chunkKey(chunkX, chunkZ));
        else loadedChunks.remove(chunkKey(chunkX, chunkZ));
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return loadedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < -64 || pos.getY() > 319;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Sets the block; a block entity standing there is removed. */
    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        blockEntities.remove(pos);
    }

    /** Places a block entity with its block. */
    public void setBlockEntity(BlockEntity be) {
        // The game's setBlockEntity does not place the block; it adds the block entity only where
        // a block that has one already stands.
        setBlock(be.getBlockPos(), be.getBlockState());
        be.setLevel(this);
        blockEntities.put(be.getBlockPos(), be);
    }

    /** The block entity at a position; as on the game's server, a chunk that is not loaded is read all the same. */
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : blockEntities.get(pos);
    }

    /** Ticks the block entities of the loaded chunks. */
    public void tick() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (isLoaded(be.getBlockPos()) && blockEntities.get(be.getBlockPos()) == be) be.tick();
        }
    }
}
