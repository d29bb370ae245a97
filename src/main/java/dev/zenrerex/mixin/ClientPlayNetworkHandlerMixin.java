/*
 * Injects at the end of two handler methods of class_634 and passes values read from each incoming
 * packet on to RecordingHooks, but only while RecordingHooks.active() returns true. Because both
 * hooks run at TAIL, the handler's own work is finished before the recording sees the packet.
 */
package dev.zenrerex.mixin;

import dev.zenrerex.mc.record.RecordingHooks;

import net.minecraft.class_2622;
import net.minecraft.class_2664;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Recording hooks on incoming packets, forwarded while a recording is active. */
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin {

    /** Explosion packets. */
    @Inject(method = "method_11124", at = @At("TAIL"))
    private void zenrerex$onExplosion(class_2664 packet, CallbackInfo ci) {
        // Without an active recording nothing is read from the packet, and the handler runs
        // unchanged.
        if (RecordingHooks.active())
            RecordingHooks.explosion(packet.method_11475(), packet.method_11477(), packet.method_11478(), packet.method_11476());
    }

    /** Block entity data updates. */
    @Inject(method = "method_11094", at = @At("TAIL"))
    private void zenrerex$onBlockEntityUpdate(class_2622 packet, CallbackInfo ci) {
        // Same gate as above.
        if (RecordingHooks.active())
            RecordingHooks.blockEntityChanged(packet.method_11293());
    }
}
