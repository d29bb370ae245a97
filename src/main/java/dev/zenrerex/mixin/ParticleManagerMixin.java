/*
 * Injects at the head of the named particle method and passes its effect, position and velocity to
 * RecordingHooks, but only while a recording is active. The callback never cancels or changes the
 * call, so the particle is handled as usual.
 */
package dev.zenrerex.mixin;

import dev.zenrerex.mc.record.RecordingHooks;

import net.minecraft.class_2394;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Particles added on the client, forwarded while a recording is active. */
@Mixin(class_702.class)
public abstract class ParticleManagerMixin {

    /**
     * HEAD placement forwards the request before the method body runs, whatever the method then
     * returns.
     */
    @Inject(method = "method_3056", at = @At("HEAD"))
    private void zenrerex$onAddParticle(class_2394 effect, double x, double y, double z,
                                        double vx, double vy, double vz, CallbackInfoReturnable<class_703> cir) {
        if (RecordingHooks.active())
            RecordingHooks.particle(effect, x, y, z, vx, vy, vz);
    }
}
