package dev.zenrerex.mixin;

import dev.zenrerex.mc.replay.ReplayLightmap;

import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the replay bind its own lightmap: when {@code ReplayLightmap.bindIfActive()}
 * returns {@code true} the vanilla method is cancelled.
 */
@Mixin(class_765.class)
public abstract class LightmapTextureManagerMixin {
    /**
     * HEAD plus cancellable means the choice is made before vanilla code runs. When bindIfActive()
     * returns false, the method runs unchanged.
     */
    @Inject(method = "method_3316", at = @At("HEAD"), cancellable = true)
    private void zenrerex$enable(CallbackInfo ci) {
        if (ReplayLightmap.bindIfActive()) ci.cancel();
    }
}
