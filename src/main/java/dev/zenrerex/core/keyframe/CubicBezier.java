package dev.zenrerex.core.keyframe;

/** The CSS-style cubic bezier easing curve: control points (0,0)-(c1)-(c2)-(1,1).
 *  Solving y for a given x uses Newton iterations with a binary-search
 *  fallback. */
public final class CubicBezier {
    private CubicBezier() {}

    public static double solve(double x1, double y1, double x2, double y2, double x) {
        // Clamping the x handles keeps x(t) monotonic, so each x has one t. The y handles stay
        // unclamped to allow overshoot.
        x1 = clamp01(x1); x2 = clamp01(x2);
        // Newton-Raphson on the curve's x(t) first.
        double t = x;
        for (int i = 0; i < 8; i++) {
            double cx = sample(x1, x2, t) - x;
            double d = derivative(x1, x2, t);
            if (Math.abs(cx) < 1e-7) return sample(y1, y2, t);
            // A near-flat slope would throw the Newton step far outside [0,1], so fall back to
            // bisection.
            if (Math.abs(d) < 1e-6) break;
            t -= cx / d;
        }
        // Bisection fallback over [0,1].
        double lo = 0, hi = 1; t = x;
        // Forty halvings shrink the interval to about 9e-13, well past the 1e-7 tolerance.
        for (int i = 0; i < 40; i++) {
            double cx = sample(x1, x2, t);
            if (Math.abs(cx - x) < 1e-7) break;
            if (cx < x) lo = t; else hi = t;
            t = (lo + hi) / 2;
        }
        return sample(y1, y2, t);
    }

    private static double sample(double p1, double p2, double t) {
        double u = 1 - t;
        // Cubic Bernstein form with its end points fixed at 0 and 1.
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    private static double derivative(double p1, double p2, double t) {
        double u = 1 - t;
        return 3 * u * u * p1 + 6 * u * t * (p2 - p1) + 3 * t * t * (1 - p2);
    }

    private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }
}
