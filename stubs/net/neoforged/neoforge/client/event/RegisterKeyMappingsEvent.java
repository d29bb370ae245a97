// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.class_304;
import net.neoforged.bus.api.Event;

/** Key mapping registration, on the mod bus; every constructed binding already works here. */
public class RegisterKeyMappingsEvent extends Event {
    public void register(class_304 mapping) {
    }
}
