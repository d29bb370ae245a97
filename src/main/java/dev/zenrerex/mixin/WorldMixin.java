package dev.zenrerex.mixin;

import dev.zenrerex.mc.record.RecordingHooks;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** World block-state changes, forwarded while a recording is active. */
@Mixin(class_1937.class)
public abstract class WorldMixin {

    /** HEAD, so the state being replaced can still be read. */
    @Inject(method = "method_8652", at = @At("HEAD"))
    private void zenrerex$onSetBlockState(class_2338 pos, class_2680 state, int flags, CallbackInfoReturnable<Boolean> cir) {
        if (RecordingHooks.active()) {
            class_1937 world = (class_1937) (Object) this;
            RecordingHooks.blockChanging(world, pos, world.method_8320(pos), state);
        }
    }
}
