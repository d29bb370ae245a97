/*
 * Colour-correction effects that rewrite a Frame's pixels in place, keep each alpha byte and
 * return the same Frame. Per-channel curves are baked by table into a 256-entry map from input
 * byte to output byte and applied by applyTable. Saturation, HueShift and Lut mix or map the
 * channels together, so they work per pixel. ColorGrade combines a shared table with per-pixel
 * work. Parameters are read through p on each call, and the sRGB/linear helpers at the end serve
 * Exposure.
 */
package dev.zenrerex.core.effects;

import dev.zenrerex.core.image.ColorUtil;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.project.EffectInstance;
import dev.zenrerex.core.util.Parallel;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

/** Color-correction effects that share the 256-entry LUT fast path. */
public final class ColorEffects {
    private ColorEffects() {
    }

    /**
     * Replaces R, G and B of each pixel with t's entry for that channel value while keeping the
     * alpha byte. Entries are shifted in without masking, so each must lie in 0..255.
     */
    static void applyTable(Frame f, int[] t) {
        int[] px = f.argb;
        Parallel.rows(f.height, y -> {
            int o = y * f.width;
            for (int x = 0; x < f.width; x++) {
                int c = px[o + x];
                px[o + x] = (c & 0xFF000000)
                        | (t[(c >> 16) & 255] << 16)
                        | (t[(c >> 8) & 255] << 8)
                        | t[c & 255];
            }
        });
    }

    static int[] table(DoubleUnaryOperator fn) {
        int[] t = new int[256];
        // fn works on normalised values: i/255 goes in and the result is scaled back by 255 and
        // clamped. For example, Brightness 0.2 maps 100 to about (0.392+0.2)*255, roughly 151.
        for (int i = 0; i < 256; i++) t[i] = ColorUtil.clampF(fn.applyAsDouble(i / 255.0) * 255.0);
        return t;
    }

    public static final class Brightness extends BaseEffect {
        public Brightness() {
            super("brightness", "Brightness", "Color", "Lighten or darken the image.",
                    ParamDef.of("amount", "Amount", -1, 1, 0.2));
        }

        @Override
        public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double a = p(inst, ctx, "amount");
            // Adds the amount in normalised units, so each channel shifts by amount*255.
            applyTable(f, table(v -> v + a));
            return f;
        }
    }

    public static final class Contrast extends BaseEffect {
        public Contrast() {
            super("contrast", "Contrast", "Color", "Expand or compress tonal range around mid grey.",
                    ParamDef.of("amount", "Amount", -1, 1, 0.25));
        }

        @Override
        public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double a = p(inst, ctx, "amount");
            // Positive amounts steepen the curve up to slope 4 at +1; negative ones flatten it,
            // reaching slope 0 (everything mid grey 0.5) at -1.
            double k = a >= 0 ? 1 + a * 3 : 1 + a;
            applyTable(f, table(v -> (v - 0.5) * k + 0.5));
            return f;
        }
    }

    public static final class Exposure extends BaseEffect {
        public Exposure() {
            super("exposure", "Exposure", "Color", "Photographic exposure in stops (linear light).",
                    ParamDef.of("stops", "Stops", -4, 4, 0.5, "EV"));
        }

        @Override
        public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            // Scales light by 2^stops in linear space. For example, one stop turns sRGB 0.5
            // (linear about 0.214) into linear 0.428, which is about 0.686 in sRGB.
            double m = Math.pow(2, p(inst, ctx, "stops"));
            applyTable(f, table(v -> toSrgb(toLinear(v) * m)));
            return f;
        }
    }

    public static final class Gamma extends BaseEffect {
        public Gamma() {
            super("gamma", "Gamma", "Color", "Midtone brightness without clipping.",
                    ParamDef.of("gamma", "Gamma", 0.2, 5, 1.2));
        }

        @Override
        public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double g = p(inst, ctx, "gamma");
            // Raising to 1/g lightens midtones for g above 1 while 0 and 1 stay fixed; the 0.2..5
            // range keeps g away from zero.
            applyTable(f, table(v -> Math.pow(v, 1.0 / g)));
            return f;
        }
    }

    public static final class Saturation extends BaseEffect {
        public Saturation() {
            super("saturation", "Saturation", "Color", "Colour intensity (0 = greyscale).",
                    ParamDef.of("amount", "Amount", 0, 3, 1.4));
        }

        @Override
        public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double s = p(inst, ctx, "amount");
            int[] px = f.argb;
            Parallel.rows(f.height, y -> {
                int o = y * f.width;
                for (int x = 0; x < f.width; x++) {
                    int c = px[o + x];
                    // Each channel moves away from (s above 1) or toward (s below 1) its Rec. 709
                    // luma l; at s = 0 every channel equals l, giving greyscale.
                    double r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                    double l = 0.2126 * r + 0.7152 * g + 0.0722 * b;
                    px[o + x] = (c & 0xFF000000)
                            | (ColorUtil.clampF(l + (r - l) * s) << 16)
                            | (ColorUtil.clampF(l + (g - l) * s) << 8)
                            | ColorUtil.clampF(l + (b - l) * s);
                }
            });
            return f;
        }
    }

    public static final class HueShift extends BaseEffect {
        public HueShift() {
            super("hue", "Hue Shift", "Color", "Rotate all hues around the colour wheel.",
                    ParamDef.of("degrees", "Degrees", -180, 180, 30, "°"));
        }

        @Override
        public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double a = Math.toRadians(p(inst, ctx, "degrees"));
            double cos = Math.cos(a), sin = Math.sin(a);
            // The matrix is built once per call and reused for every pixel.
            double[] m = hueMatrix(cos, sin);
            int[] px = f.argb;
            Parallel.rows(f.height, y -> {
                int o = y * f.width;
                for (int x = 0; x < f.width; x++) {
                    int c = px[o + x];
                    double r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                    px[o + x] = (c & 0xFF000000)
                            | (ColorUtil.clampF(m[0] * r + m[1] * g + m[2] * b) << 16)
                            | (ColorUtil.clampF(m[3] * r + m[4] * g + m[5] * b) << 8)
                            | ColorUtil.clampF(m[6] * r + m[7] * g + m[8] * b);
                }
            });
            return f;
        }

        /**
         * Row-major 3x3 hue rotation about the grey axis with luma weights lr, lg and lb, which
         * sum to 1. Each row sums to 1 for any angle, so greys stay grey, and cos 1 with sin 0
         * gives the identity.
         */
        static double[] hueMatrix(double cos, double sin) {
            double lr = 0.213, lg = 0.715, lb = 0.072;
            return new double[]{
                    lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb),
                    lr + cos * (-lr) + sin * 0.143, lg + cos * (1 - lg) + sin * 0.140, lb + cos * (-lb) + sin * (-0.283),
                    lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * lg, lb + cos * (1 - lb) + sin * lb};
        }
    }

    public static final class ColorGrade extends BaseEffect {
        public ColorGrade() {
            super("colorgrade", "Color Grading", "Color", "Temperature, tint, lift / gamma / gain and vibrance.",
                    ParamDef.of("temperature", "Temperature", -1, 1, 0.15),
                    ParamDef.of("tint", "Tint", -1, 1, 0),
                    ParamDef.of("lift", "Lift (shadows)", -0.5, 0.5, 0),
                    ParamDef.of("gammaMid", "Gamma (mids)", 0.3, 3, 1),
                    ParamDef.of("gain", "Gain (highlights)", 0, 2, 1),
                    ParamDef.of("vibrance", "Vibrance", -1, 1, 0.2));
        }

        @Override
        public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double temp = p(inst, ctx, "temperature"), tint = p(inst, ctx, "tint");
            double lift = p(inst, ctx, "lift"), gam = p(inst, ctx, "gammaMid");
            double gain = p(inst, ctx, "gain"), vib = p(inst, ctx, "vibrance");
            // Channel gains: temperature +1 raises red and lowers blue by 25%, while tint +1
            // lowers green by 20% and raises red and blue by 5%.
            double rm = 1 + temp * 0.25 + tint * 0.05, gm = 1 - tint * 0.2, bm = 1 - temp * 0.25 + tint * 0.05;
            // Shared lift/gain/gamma curve: lift is weighted by 1-v so it acts most on shadows,
            // and gain scales toward white. Negatives clamp to 0 before the 1/gam power. For
            // example, lift 0.1 with gain 1 maps black to 0.1 and leaves white at 1.
            int[] lgg = table(v -> {
                double x = v * gain + lift * (1 - v);
                return Math.pow(Math.max(0, x), 1.0 / gam);
            });
            int[] px = f.argb;
            Parallel.rows(f.height, y -> {
                int o = y * f.width;
                for (int x = 0; x < f.width; x++) {
                    int c = px[o + x];
                    // Table output is on a 0..255 scale, and the gains can push it past 255 until
                    // the final clampF.
                    double r = lgg[(c >> 16) & 255] * rm, g = lgg[(c >> 8) & 255] * gm, b = lgg[c & 255] * bm;
                    // Vibrance weights the saturation push by 1-sat, so muted pixels change most;
                    // with vib 0.2, a pixel of sat 0.5 gets k = 1.1. The mx <= 0 guard keeps black
                    // from dividing by zero.
                    if (vib != 0) {
                        double mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
                        double sat = mx <= 0 ? 0 : (mx - mn) / mx;
                        double k = 1 + vib * (1 - sat);
                        double l = 0.2126 * r + 0.7152 * g + 0.0722 * b;
                        r = l + (r - l) * k;
                        g = l + (g - l) * k;
                        b = l + (b - l) * k;
                    }
                    px[o + x] = (c & 0xFF000000) | (ColorUtil.clampF(r) << 16) | (ColorUtil.clampF(g) << 8)
                            | ColorUtil.clampF(b);
                }
            });
            return f;
        }
    }

    public static final class Lut extends BaseEffect {
        public Lut() {
            super("lut", "LUT", "Color", "Apply a 3D .cube colour lookup table.",
                    ParamDef.of("intensity", "Intensity", 0, 1, 1));
        }

        @Override
        public List<String> stringParams() {
            // Declaring "file" here makes create() seed it with an empty string.
            return List.of("file");
        }

        @Override
        public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            String file = inst.strings.get("file");
            // A blank file name or no LUT resolver leaves the frame unchanged, as does a resolver
            // returning null below.
            if (file == null || file.isBlank() || ctx.luts() == null) return f;
            Lut3D lut = ctx.luts().apply(file);
            if (lut == null) return f;
            // Intensity blends linearly from the original colour at 0 to the mapped colour at 1.
            float mix = (float) p(inst, ctx, "intensity");
            int[] px = f.argb;
            Parallel.rows(f.height, y -> {
                // Each row task gets its own out buffer, so parallel rows never share it.
                float[] out = new float[3];
                int o = y * f.width;
                for (int x = 0; x < f.width; x++) {
                    int c = px[o + x];
                    float r = ((c >> 16) & 255) / 255f, g = ((c >> 8) & 255) / 255f, b = (c & 255) / 255f;
                    // map receives channels normalised to 0..1 and fills out.
                    lut.map(r, g, b, out);
                    r += (out[0] - r) * mix;
                    g += (out[1] - g) * mix;
                    b += (out[2] - b) * mix;
                    px[o + x] = (c & 0xFF000000) | (ColorUtil.clampF(r * 255) << 16)
                            | (ColorUtil.clampF(g * 255) << 8) | ColorUtil.clampF(b * 255);
                }
            });
            return f;
        }
    }

    static double toLinear(double v) {
        // sRGB decode: linear segment below 0.04045, 2.4 power curve above.
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    static double toSrgb(double v) {
        // Non-positive input returns 0. Values above 1 are not capped here and are left to the
        // caller's clamp after scaling.
        if (v <= 0) return 0;
        return v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
    }
}
