package dev.zenrerex.core.timeline;

import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.keyframe.Keyframe;
import dev.zenrerex.core.project.Clip;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Variable-speed time remapping for a single clip.
 *
 * <p>The speed curve s(t) (local timeline ticks → dimensionless rate) lives in an
 * {@link AnimatedValue}.
 *
 * <p>A clip's source position is the integral of s over its local time:
 * <pre>  S(t) = sourceIn + Integral_0^t s(u) du        (forward)</pre>
 * and for reverse clips <pre>  S(t) = sourceIn + span - Integral_0^t s(u) du</pre>
 *
 * For animated speeds the integral is a cumulative Simpson table sampled at {@value #TABLE_STEP}
 * ticks, with linear interpolation between nodes. The table is cached per property instance and
 * rebuilt only when its keyframes or length change.
 */
public final class ClipTimeMapper {
    private ClipTimeMapper() {
    }

    /** Integral sampling step: 1/240 s. */
    private static final long TABLE_STEP = 2_940_000L;
    public static final double MIN_SPEED = 0.05;
    public static final double MAX_SPEED = 16.0;

    /**
     * The signature holds every keyframe's time, value and interp plus the table length. A change
     * to any of them forces a rebuild.
     */
    private record Table(String signature, double[] cumulative) { }

    /** Cached tables keyed by the property instance. */
    private static final Map<AnimatedValue, Table> TABLES = new WeakHashMap<>();

    /** Integral of the clip's speed property over [0, local]. Value in ticks (seconds×PER_SECOND). */
    public static double integral(Clip c, long local) {
        AnimatedValue sp = c.speed;
        if (!sp.animated()) return Math.max(0, sp.value) * local;
        // Negative local times extrapolate linearly with the speed at 0, so the result is
        // negative.
        if (local <= 0) return clampSpeed(sp.at(0)) * local;
        // The table covers at least the clip duration. A local past the duration changes the
        // length, and so the signature, and causes a rebuild.
        double[] cum = table(sp, Math.max(local, c.duration));
        double idx = local / (double) TABLE_STEP;
        int i = (int) idx;
        if (i + 1 >= cum.length) {
            // beyond table: extend with the speed at local
            double base = cum[cum.length - 1];
            long covered = (cum.length - 1) * TABLE_STEP;
            return base + clampSpeed(sp.at(local)) * (local - covered);
        }
        // Linear interpolation between nodes. local = 4,410,000 gives idx 1.5, halfway between
        // cum[1] and cum[2].
        double f = idx - i;
        return cum[i] + (cum[i + 1] - cum[i]) * f;
    }

    private static double clampSpeed(double s) {
        return Math.max(0, Math.min(MAX_SPEED, s));
    }

    private static synchronized double[] table(AnimatedValue sp, long length) {
        StringBuilder sig = new StringBuilder();
        for (Keyframe k : sp.keys) sig.append(k.time).append(':').append(k.value).append(':')
                .append(k.interp).append(';');
        sig.append('#').append(length);
        Table t = TABLES.get(sp);
        // contentEquals compares against the builder, so a cache hit allocates no String.
        if (t != null && t.signature.contentEquals(sig)) return t.cumulative;
        // The +2 puts the last node at or past length. length 2,940,000 gives n = 3, with nodes at
        // 0, 2,940,000 and 5,880,000.
        int n = (int) (length / TABLE_STEP) + 2;
        double[] cum = new double[n];
        for (int i = 1; i < n; i++) {
            long a = (i - 1) * TABLE_STEP, m = a + TABLE_STEP / 2,
                    b = a + TABLE_STEP;
            // Simpson's rule gives the mean speed over one step. Speeds are clamped to [0,
            // MAX_SPEED], so cum never decreases.
            double s = (clampSpeed(sp.at(a)) + 4 * clampSpeed(sp.at(m)) + clampSpeed(sp.at(b))) / 6.0;
            cum[i] = cum[i - 1] + s * TABLE_STEP;
        }
        TABLES.put(sp, new Table(sig.toString(), cum));
        return cum;
    }

    /** Total source span (ticks of source time) consumed by a clip. */
    public static long sourceSpan(Clip c) {
        if (c.freeze) return 0;
        return Math.round(integral(c, c.duration));
    }

    /**
     * Absolute source time displayed at absolute timeline time {@code t}. For freeze
     * frames this is the held frame.
     */
    public static long sourceTime(Clip c, long t) {
        if (c.freeze) return c.sourceIn;
        long local = t - c.start;
        double integ = integral(c, local);
        // Reverse clips count down from sourceIn + span and reach sourceIn at the clip's end.
        if (c.reverse) return c.sourceIn + sourceSpan(c) - Math.round(integ);
        return c.sourceIn + Math.round(integ);
    }

    /** Instantaneous speed (negative for reverse clips). */
    public static double rateAt(Clip c, long t) {
        if (c.freeze) return 0;
        double s = clampSpeed(c.speed.at(t - c.start));
        return c.reverse ? -s : s;
    }

    /** Timeline duration needed to display a source span at the given speed. */
    public static long durationForSpan(long span, double speed) {
        // Speed is floored at MIN_SPEED, so zero or negative speeds never divide by zero, and the
        // result is at least 1 tick. A span of 705,600,000 at speed 2 gives 352,800,000.
        return Math.max(1L, Math.round(span / Math.max(MIN_SPEED, speed)));
    }
}
