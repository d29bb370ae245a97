package dev.zenrerex.core.keyframe;

/** A single keyframe on an animated track: a value at a time along with the
 *  easing of the segment that starts at this key. Custom curves carry
 *  their handles directly. Time is stored in ticks. */
public final class Keyframe {
    public long time;          // tick
    public double value;
    /**
     * Only the no-argument constructor keeps SMOOTHSTEP. The three-argument one overwrites it.
     */
    public Interpolation interp = Interpolation.SMOOTHSTEP;
    /** Outgoing-curve control points for CUSTOM, relative to this key:
     *  cx1/cx2 in [0,1] frame; cy1/cy2 may go outside [0,1] for overshoot. */
    public double cx1 = 0.25, cy1 = 0.1, cx2 = 0.25, cy2 = 1.0;

    public Keyframe() {}
    public Keyframe(long time, double value, Interpolation interp) {
        this.time = time; this.value = value; this.interp = interp;
    }

    public Keyframe copy() {
        // The constructor leaves the default handles in place, so the custom handles are copied
        // separately.
        Keyframe k = new Keyframe(time, value, interp);
        k.cx1 = cx1; k.cy1 = cy1; k.cx2 = cx2; k.cy2 = cy2;
        return k;
    }
}
