package dev.zenrerex.core.project;

import dev.zenrerex.core.keyframe.AnimatedValue;

/** Clip transform; each channel can be animated by keyframes. */
public final class Transform {
    public AnimatedValue posX = AnimatedValue.of(0.0);
    public AnimatedValue posY = AnimatedValue.of(0.0);
    public AnimatedValue scale = AnimatedValue.of(1.0);
    public AnimatedValue rotation = AnimatedValue.of(0.0);
    public AnimatedValue opacity = AnimatedValue.of(1.0);
    public BlendMode blend = BlendMode.NORMAL;
    public boolean flipH, flipV;

    public Transform copy() {
        Transform t = new Transform();
        t.posX = posX.copy();
        t.posY = posY.copy();
        t.scale = scale.copy();
        t.rotation = rotation.copy();
        t.opacity = opacity.copy();
        t.blend = blend;
        t.flipH = flipH;
        t.flipV = flipV;
        return t;
    }

    /** All animated channels in a stable order. */
    public AnimatedValue[] all() { return new AnimatedValue[]{posX, posY, scale, rotation, opacity}; }

    /** True if position, scale, rotation and flips are neutral at offset {@code t}. */
    public boolean isIdentity(long t) {
        // Opacity and blend mode are not checked. Each channel is compared against its neutral
        // value within 1e-6.
        return Math.abs(posX.at(t)) < 1e-6 && Math.abs(posY.at(t)) < 1e-6
                && Math.abs(scale.at(t) - 1) < 1e-6 && Math.abs(rotation.at(t)) < 1e-6
                && !flipH && !flipV;
    }
}
