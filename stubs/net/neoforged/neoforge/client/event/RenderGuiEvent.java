// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.class_332;
import net.minecraft.class_9779;
import net.neoforged.bus.api.Event;

/** HUD rendering events. */
public abstract class RenderGuiEvent extends Event {
    private final class_332 graphics;
    private final class_9779 partialTick;

    protected RenderGuiEvent(class_332 graphics, class_9779 partialTick) {
        this.graphics = graphics;
        this.partialTick = partialTick;
    }

    public class_332 getGuiGraphics() {
        return graphics;
    }

    public class_9779 getPartialTick() {
        return partialTick;
    }

    /** After the HUD is drawn. */
    public static class Post extends RenderGuiEvent {
        public Post(class_332 graphics, class_9779 partialTick) {
            super(graphics, partialTick);
        }
    }
}
