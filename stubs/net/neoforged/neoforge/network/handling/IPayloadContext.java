// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: where a payload arrived.
package net.neoforged.neoforge.network.handling;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;

public interface IPayloadContext {
    PacketFlow flow();

    /** Runs the task on the client's main thread, at its next tick. */
    default void enqueueWork(Runnable task) {
        Minecraft.getInstance().execute(task);
    }
}
