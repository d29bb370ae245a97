package dev.zenrerex.core.image;

/** Pixel maths on 0xAARRGGBB ints with straight (non-premultiplied) alpha. */
public final class ColorUtil {
    private ColorUtil() {
    }

    /** Packs four channels, each limited to 0..255. */
    public static int argb(int a, int r, int g, int b) {
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /** Rounds to the nearest integer and limits to 0..255; NaN gives 0. */
    public static int clampF(double v) {
        if (!(v > 0)) return 0;
        return v >= 255 ? 255 : (int) (v + 0.5);
    }

    /** Blends every channel, alpha too: t = 0 gives a, t = 1 gives b. */
    public static int lerp(int a, int b, double t) {
        return argb(mix(a >>> 24, b >>> 24, t), mix((a >> 16) & 255, (b >> 16) & 255, t),
                mix((a >> 8) & 255, (b >> 8) & 255, t), mix(a & 255, b & 255, t));
    }

    private static int mix(int a, int b, double t) {
        return clampF(a + (b - a) * t);
    }

    /** Bilinear blend: c10 is the pixel at x+1, c01 at y+1. */
    public static int bilerp(int c00, int c10, int c01, int c11, double fx, double fy) {
        int out = 0;
        for (int s = 24; s >= 0; s -= 8) {
            double top = ((c00 >>> s) & 255) + (((c10 >>> s) & 255) - ((c00 >>> s) & 255)) * fx;
            double bottom = ((c01 >>> s) & 255) + (((c11 >>> s) & 255) - ((c01 >>> s) & 255)) * fx;
            out |= clampF(top + (bottom - top) * fy) << s;
        }
        return out;
    }

    /** Rec. 709 luma in 0..1. */
    public static float luma(int c) {
        return (0.2126f * ((c >> 16) & 255) + 0.7152f * ((c >> 8) & 255) + 0.0722f * (c & 255)) / 255f;
    }

    /** Source-over: src, its alpha scaled by opacity, over a possibly transparent dst. */
    public static int over(int dst, int src, double opacity) {
        double sa = (src >>> 24) / 255.0 * opacity;
        if (sa <= 0) return dst;
        double da = (dst >>> 24) / 255.0;
        double oa = sa + da * (1 - sa);
        double kd = da * (1 - sa);
        return argb(clampF(oa * 255),
                clampF((((src >> 16) & 255) * sa + ((dst >> 16) & 255) * kd) / oa),
                clampF((((src >> 8) & 255) * sa + ((dst >> 8) & 255) * kd) / oa),
                clampF(((src & 255) * sa + (dst & 255) * kd) / oa));
    }

    /** r, g, b in 0..1 to {h in 0..360, s in 0..1, v in 0..1}. */
    public static float[] rgbToHsv(float r, float g, float b) {
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h = 0;
        if (d > 0) {
            if (max == r) h = 60 * (((g - b) / d) % 6);
            else if (max == g) h = 60 * ((b - r) / d + 2);
            else h = 60 * ((r - g) / d + 4);
            if (h < 0) h += 360;
        }
        return new float[] {h, max == 0 ? 0 : d / max, max};
    }

    /** h in 0..360, s and v in 0..1; alpha goes into the top byte. */
    public static int hsvToRgb(float h, float s, float v, int alpha) {
        float c = v * s;
        float hp = ((h % 360 + 360) % 360) / 60f;
        float x = c * (1 - Math.abs(hp % 2 - 1));
        float r, g, b;
        switch ((int) hp) {
            case 0 -> { r = c; g = x; b = 0; }
            case 1 -> { r = x; g = c; b = 0; }
            case 2 -> { r = 0; g = c; b = x; }
            case 3 -> { r = 0; g = x; b = c; }
            case 4 -> { r = x; g = 0; b = c; }
            default -> { r = c; g = 0; b = x; }
        }
        float m = v - c;
        return argb(alpha, clampF((r + m) * 255), clampF((g + m) * 255), clampF((b + m) * 255));
    }
}
