// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.class_1113;
import net.neoforged.bus.api.Event;

/** A sound is about to play. */
public class PlaySoundEvent extends Event {
    private final class_1113 sound;

    public PlaySoundEvent(class_1113 sound) {
        this.sound = sound;
    }

    public class_1113 getSound() {
        return sound;
    }
}
