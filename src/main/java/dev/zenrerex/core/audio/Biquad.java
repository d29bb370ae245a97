/*
 * Builds second-order EQ filters whose factory methods compute coefficients once and normalize
 * them through set; process then filters one sample per call, carrying two state values between
 * calls, so each channel needs its own instance.
 */
package dev.zenrerex.core.audio;

/** RBJ-cookbook biquad — low/high shelf and peaking EQ, transposed direct form II. */
public final class Biquad {
    private double b0, b1, b2, a1, a2, z1, z2;

    public static Biquad lowShelf(double rate, double freq, double gainDb) {
        Biquad f = new Biquad();
        // Dividing by 40 makes a the square root of the linear gain: 6 dB gives a ≈ 1.41.
        double a = Math.pow(10, gainDb / 40), w = 2 * Math.PI * freq / rate;
        double cos = Math.cos(w), sin = Math.sin(w);
        double alpha = sin / 2 * Math.sqrt(2);
        double sq = 2 * Math.sqrt(a) * alpha;
        f.set(a * (a + 1 - (a - 1) * cos + sq), 2 * a * (a - 1 - (a + 1) * cos),
                a * (a + 1 - (a - 1) * cos - sq), a + 1 + (a - 1) * cos + sq,
                -2 * (a - 1 + (a + 1) * cos), a + 1 + (a - 1) * cos - sq);
        return f;
    }

    public static Biquad highShelf(double rate, double freq, double gainDb) {
        Biquad f = new Biquad();
        double a = Math.pow(10, gainDb / 40), w = 2 * Math.PI * freq / rate;
        double cos = Math.cos(w), sin = Math.sin(w);
        double alpha = sin / 2 * Math.sqrt(2);
        double sq = 2 * Math.sqrt(a) * alpha;
        f.set(a * (a + 1 + (a - 1) * cos + sq), -2 * a * (a - 1 + (a + 1) * cos),
                a * (a + 1 + (a - 1) * cos - sq), a + 1 - (a - 1) * cos + sq,
                2 * (a - 1 - (a + 1) * cos), a + 1 - (a - 1) * cos - sq);
        return f;
    }

    public static Biquad peaking(double rate, double freq, double q, double gainDb) {
        Biquad f = new Biquad();
        double a = Math.pow(10, gainDb / 40), w = 2 * Math.PI * freq / rate;
        double alpha = Math.sin(w) / (2 * q), cos = Math.cos(w);
        // At 0 dB a is 1, so numerator and denominator match and samples pass unchanged.
        f.set(1 + alpha * a, -2 * cos, 1 - alpha * a, 1 + alpha / a, -2 * cos, 1 - alpha / a);
        return f;
    }

    private void set(double n0, double n1, double n2, double d0, double d1, double d2) {
        // Dividing by d0 leaves the leading denominator coefficient at 1, which process assumes.
        b0 = n0 / d0;
        b1 = n1 / d0;
        b2 = n2 / d0;
        a1 = d1 / d0;
        a2 = d2 / d0;
    }

    public float process(float x) {
        double y = b0 * x + z1;
        // z1 and z2 are the memory reset clears.
        z1 = b1 * x - a1 * y + z2;
        z2 = b2 * x - a2 * y;
        return (float) y;
    }

    public void reset() {
        z1 = z2 = 0;
    }
}
