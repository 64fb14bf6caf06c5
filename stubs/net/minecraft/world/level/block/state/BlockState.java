// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockState: the block at a position.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
