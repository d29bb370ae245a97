// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import dev.zenrerex.mixin.LimbAnimatorAccessor;

/** Limb animation state; implements the accessor that the applied mixin would add. */
public class class_8080 implements LimbAnimatorAccessor {
    private float field_42109;
    private float field_42110;
    private float field_42111;

    public float method_48566() {
        return field_42110;
    }

    public float method_48569() {
        return field_42111;
    }

    @Override
    public void zenrerex$setPrevSpeed(float v) {
        field_42109 = v;
    }

    @Override
    public void zenrerex$setSpeed(float v) {
        field_42110 = v;
    }

    @Override
    public void zenrerex$setPos(float v) {
        field_42111 = v;
    }
}
