// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The sound manager: plays nothing, but posts {@link PlaySoundEvent} as NeoForge does. */
public class class_1144 {
    public void method_4873(class_1113 sound) {
        NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
    }
}
