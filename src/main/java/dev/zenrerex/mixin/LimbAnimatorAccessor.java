/*
 * Setters generated by Mixin that write three float fields of class_8080 directly.
 */
package dev.zenrerex.mixin;

import net.minecraft.class_8080;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setters for limb-animation state. */
@Mixin(class_8080.class)
public interface LimbAnimatorAccessor {
    /**
     * Each setter stores the value as given, unclamped.
     */
    @Accessor("field_42109") void zenrerex$setPrevSpeed(float v);
    @Accessor("field_42110") void zenrerex$setSpeed(float v);
    @Accessor("field_42111") void zenrerex$setPos(float v);
}
