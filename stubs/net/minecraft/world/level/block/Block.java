// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Block: a kind of block.
package net.minecraft.world.level.block;

public class Block {
}
