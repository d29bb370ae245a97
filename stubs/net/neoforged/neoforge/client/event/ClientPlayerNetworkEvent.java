// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Client connection events. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client leaves a world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
