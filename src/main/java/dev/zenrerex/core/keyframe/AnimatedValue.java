package dev.zenrerex.core.keyframe;

import java.util.ArrayList;
import java.util.List;

/** A scalar that is either constant or animated by a sorted keyframe track. */
public final class AnimatedValue {
    /** Constant value used when there are no keys. */
    public double value;
    public List<Keyframe> keys = new ArrayList<>();

    public AnimatedValue() {}
    public AnimatedValue(double value) { this.value = value; }

    /**
     * A null key list counts as not animated.
     */
    public boolean animated() { return keys != null && !keys.isEmpty(); }

    public double at(long t) {
        if (!animated()) return value;
        List<Keyframe> k = keys;
        // Before the first key, or with a single key, the first value holds. After the last key,
        // the last value holds.
        if (k.size() == 1 || t <= k.get(0).time) return k.get(0).value;
        Keyframe last = k.get(k.size() - 1);
        if (t >= last.time) return last.value;
        // Binary search interval.
        int i = segmentIndex(t);
        // Here t lies strictly between the first and last key times, so b.time > t >= a.time and u
        // is in [0,1).
        Keyframe a = k.get(i), b = k.get(i + 1);
        double u = (double) (t - a.time) / (b.time - a.time);
        if (a.interp == Interpolation.HOLD) return a.value;
        if (a.interp == Interpolation.CATMULL_ROM) {
            // At the ends of the track, the missing neighbour is replaced by the segment endpoint.
            double p0 = i > 0 ? k.get(i - 1).value : a.value;
            double p3 = i + 2 < k.size() ? k.get(i + 2).value : b.value;
            return catmullRom(p0, a.value, b.value, p3, u);
        }
        // The segment uses the easing and handles of its starting key.
        double e = a.interp.ease(u, a);
        return a.value + (b.value - a.value) * e;
    }

    /** Index i such that keys[i].time <= t < keys[i+1].time. Clamped. */
    public int segmentIndex(long t) {
        // hi = size-2 keeps i+1 a valid index. The upper midpoint stops the loop from stalling
        // when lo = mid.
        int lo = 0, hi = keys.size() - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (keys.get(mid).time <= t) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    public static double catmullRom(double p0, double p1, double p2, double p3, double u) {
        double u2 = u * u, u3 = u2 * u;
        // Returns p1 at u=0 and p2 at u=1, and may overshoot between them.
        return 0.5 * ((2 * p1) + (-p0 + p2) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * u3);
    }

    /** Inserts a key at t, or updates the value of the key already there. */
    public Keyframe setKey(long t, double v, Interpolation interp) {
        for (Keyframe k : keys) {
            // An existing key keeps its interpolation. Only its value changes.
            if (k.time == t) { k.value = v; return k; }
        }
        Keyframe nk = new Keyframe(t, v, interp);
        keys.add(nk);
        // Re-sorting keeps the time order that at() and segmentIndex rely on.
        keys.sort((x, y) -> Long.compare(x.time, y.time));
        return nk;
    }

    /** Sets the constant value, or keys the value at t when animated. */
    public void set(long t, double v, Interpolation interpForNew) {
        // When not animated, t and interpForNew are ignored.
        if (!animated()) { value = v; } else setKey(t, v, interpForNew);
    }

    /** First key within tolerance of t, or null. */
    public Keyframe keyAt(long t, long tolerance) {
        // Returns the first match in list order, which is the earliest key, not the nearest one.
        for (Keyframe k : keys) if (Math.abs(k.time - t) <= tolerance) return k;
        return null;
    }

    public boolean removeKeyNear(long t, long tolerance) {
        // Removes every key within tolerance. If none are left, at() falls back to value, which
        // this method does not update.
        boolean removed = keys.removeIf(k -> Math.abs(k.time - t) <= tolerance);
        if (keys.isEmpty()) { /* keep animated state off automatically */ }
        return removed;
    }

    /** Shifts every key by delta ticks. */
    public void shiftKeys(long delta) { for (Keyframe k : keys) k.time += delta; }

    /** Scales every key time by factor. */
    public void scaleKeys(double factor) { for (Keyframe k : keys) k.time = Math.round(k.time * factor); }

    public AnimatedValue copy() {
        AnimatedValue a = new AnimatedValue(value);
        // Keys are copied one by one, so the two tracks can be edited independently.
        for (Keyframe k : keys) a.keys.add(k.copy());
        return a;
    }

    public static AnimatedValue of(double v) { return new AnimatedValue(v); }
}
