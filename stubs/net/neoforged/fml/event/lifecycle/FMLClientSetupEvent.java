// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;
import net.neoforged.bus.api.Event;

/** Client set-up, on the mod bus. */
public class FMLClientSetupEvent extends Event {
    /** Queues the work for the client thread, which runs it after the event. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return CompletableFuture.runAsync(work, class_310.method_1551());
    }
}
