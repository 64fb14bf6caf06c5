// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level: time, weather and blocks of a world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Map;

/**
 * Blocks sit in a map with air wherever absent, and rain and thunder are plain flags instead of
 * the game's weather levels.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    private static final BlockState AIR = new BlockState(new Block());

    protected final Map<BlockPos, BlockState> blocks;
    protected long dayTime;
    protected long gameTime;
    protected boolean raining;
    protected boolean thundering;
    private final boolean clientSide;

    protected Level(boolean clientSide, Map<BlockPos, BlockState> blocks) {
        this.clientSide = clientSide;
        this.blocks = blocks;
    }

    public long getDayTime() {
        return dayTime;
    }

    public long getGameTime() {
        return gameTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    public boolean isClientSide() {
        return clientSide;
    }
}
