package dev.zenrerex.core.keyframe;

/** Built-in easing modes. Every curve type — including Bezier/Custom — sits
 *  behind one ease(u, k) entry point. {@link AnimatedValue} handles
 *  Catmull-Rom (needs neighbors). */
public enum Interpolation {
    HOLD("Hold"), LINEAR("Linear"), SMOOTHSTEP("Smoothstep"),
    EASE_IN("Ease In"), EASE_OUT("Ease Out"), EASE_IN_OUT("Ease In/Out"),
    BEZIER("Bezier"), CATMULL_ROM("Catmull-Rom"), CUSTOM("Custom Curve");

    public final String label;
    Interpolation(String label) { this.label = label; }

    /** Eases local u in [0,1] given the segment's key (for custom handles). */
    public double ease(double u, Keyframe k) {
        return ease(u, k.cx1, k.cy1, k.cx2, k.cy2);
    }

    public double ease(double u, double x1, double y1, double x2, double y2) {
        // u is clamped to [0,1], so out-of-range input eases like an endpoint.
        u = Math.max(0, Math.min(1, u));
        return switch (this) {
            // HOLD stays at the starting key's value for the whole segment.
            case HOLD -> 0;
            // Catmull-Rom needs neighbouring keys, so here it only passes u through.
            case LINEAR, CATMULL_ROM -> u;
            case SMOOTHSTEP -> u * u * (3 - 2 * u);
            case EASE_IN -> u * u * u;
            case EASE_OUT -> 1 - Math.pow(1 - u, 3);
            // Both branches give 0.5 at u = 0.5, so the curve is continuous.
            case EASE_IN_OUT -> u < 0.5 ? 4 * u * u * u : 1 - Math.pow(-2 * u + 2, 3) / 2;
            // BEZIER uses fixed handles and ignores the key's cx/cy values.
            case BEZIER -> CubicBezier.solve(0.42, 0, 0.58, 1, u);
            case CUSTOM -> CubicBezier.solve(x1, y1, x2, y2, u);
        };
    }
}
