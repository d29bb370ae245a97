// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Client tick events. */
public abstract class ClientTickEvent extends Event {
    /** After a client tick. */
    public static class Post extends ClientTickEvent {
    }
}
