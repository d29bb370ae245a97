// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.class_364;
import net.minecraft.class_437;
import net.neoforged.bus.api.Event;

/** Screen events. */
public abstract class ScreenEvent extends Event {
    private final class_437 screen;

    protected ScreenEvent(class_437 screen) {
        this.screen = screen;
    }

    public class_437 getScreen() {
        return screen;
    }

    /** A screen's init. */
    public abstract static class Init extends ScreenEvent {
        protected Init(class_437 screen) {
            super(screen);
        }

        /** Adds a widget to the screen. */
        public void addListener(class_364 listener) {
            getScreen().addChild(listener);
        }

        /** After the screen built its own widgets. */
        public static class Post extends Init {
            public Post(class_437 screen) {
                super(screen);
            }
        }
    }
}
