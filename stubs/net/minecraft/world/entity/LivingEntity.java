// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity: an entity that can sleep.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public abstract class LivingEntity {
    private BlockPos sleepingPos;

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
    }

    public void stopSleeping() {
        sleepingPos = null;
    }
}
