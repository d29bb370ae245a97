// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

/** Client set-up, on the mod bus. */
public class FMLClientSetupEvent extends Event {
    /** Runs the work at once, on the posting thread. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
