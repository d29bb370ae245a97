/*
 * Holds one clip's audio settings as plain mutable fields, with volume and pan as animated curves.
 * copy takes new curve objects from AnimatedValue.copy and copies every other field by value.
 */
package dev.zenrerex.core.project;

import dev.zenrerex.core.keyframe.AnimatedValue;

/** Per-clip audio routing and processing. */
public final class AudioProps {
    /** Linear gain, animatable. */
    public AnimatedValue volume = AnimatedValue.of(1.0);
    /** -1 left .. +1 right. */
    public AnimatedValue pan = AnimatedValue.of(0.0);
    public long fadeIn;          // ticks
    public long fadeOut;
    /** Three-band EQ in dB. */
    public double eqLowDb;
    public double eqMidDb;
    public double eqHighDb;
    /** Gain from peak normalization. */
    public double normalizeGain = 1.0;
    public boolean muted;

    /**
     * A band counts as active only beyond 0.01 dB either way, so eqMidDb = -0.005 leaves EQ off
     * and -0.02 turns it on.
     */
    public boolean eqActive() { return Math.abs(eqLowDb) > 0.01 || Math.abs(eqMidDb) > 0.01 || Math.abs(eqHighDb) > 0.01; }

    public AudioProps copy() {
        AudioProps a = new AudioProps();
        a.volume = volume.copy();
        a.pan = pan.copy();
        a.fadeIn = fadeIn;
        a.fadeOut = fadeOut;
        a.eqLowDb = eqLowDb;
        a.eqMidDb = eqMidDb;
        a.eqHighDb = eqHighDb;
        a.normalizeGain = normalizeGain;
        a.muted = muted;
        return a;
    }
}
