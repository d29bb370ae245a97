// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Frame events, around the rendering of each frame. */
public abstract class RenderFrameEvent extends Event {
    /** Before a frame. */
    public static class Pre extends RenderFrameEvent {
    }

    /** After a frame. */
    public static class Post extends RenderFrameEvent {
    }
}
