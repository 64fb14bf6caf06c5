// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.BedBlock: a bed.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
}
