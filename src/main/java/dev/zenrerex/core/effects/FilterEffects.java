/*
 * Image filters that rewrite a Frame's packed ARGB pixels: Gaussian and directional blur, unsharp
 * sharpening, bloom, vignette, grain, channel fringing, pixelation and a depth-driven focus blur.
 * Each effect class reads its settings in apply and multiplies pixel-sized ones by the context's
 * pixel scale. Some effects return the input untouched when a setting is too small to matter, and
 * some hand back Blur's result. The rest write into the input's argb array row by row through
 * Parallel.rows. Effects that read neighbouring pixels first take a blurred frame or a copy, so
 * rows can be written concurrently without reading pixels that have already changed.
 */
package dev.zenrerex.core.effects;

import dev.zenrerex.core.image.ColorUtil;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.project.EffectInstance;
import dev.zenrerex.core.util.Parallel;

/**
 * Blur, sharpen, glow and stylize drawing effects.
 *
 * <p>All work on a {@link Frame}, in place or on a fresh copy. Per-pixel
 * operations are parallelised across rows via {@link Parallel}; the blur-based
 * effects use {@link Blur}.
 */
public final class FilterEffects {
    private FilterEffects() {}

    // =========================================================== BLUR

    public static final class GaussianBlur extends BaseEffect {
        public GaussianBlur() {
            super("blur", "Gaussian Blur", "Blur", "Soft blur.",
                    ParamDef.of("radius", "Radius", 0, 80, 8, "px"));
        }

        @Override public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            // The radius is given in pixels at scale 1, so it is multiplied by the context's pixel
            // scale. Anything under half a pixel returns the same frame untouched.
            double r = p(inst, ctx, "radius") * ctx.pixelScale();
            if (r < 0.5) return f;
            // Blur.gaussian receives half the scaled radius, so the default 8 px at scale 1 passes
            // 4.0.
            return Blur.gaussian(f, r / 2.0);
        }
    }

    public static final class Sharpen extends BaseEffect {
        public Sharpen() {
            super("sharpen", "Sharpen", "Blur", "Unsharp mask.",
                    ParamDef.of("amount", "Amount", 0, 4, 1),
                    ParamDef.of("radius", "Radius", 0.5, 10, 1.5, "px"));
        }

        /**
         * Unsharp mask: each channel becomes c + (c − blurred) × amount, so with amount 1 a pixel
         * at 200 over a blurred 180 becomes 220 before ColorUtil.clampF. Alpha is kept from the
         * source, and the result is written into f in place.
         */
        @Override public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double amt = p(inst, ctx, "amount");
            if (amt <= 0) return f;
            // The blur argument is floored at 0.3 so a small pixel scale still yields a blurred
            // reference. The blurred frame is separate, so writing px never disturbs the values
            // read from bp.
            Frame bl = Blur.gaussian(f, Math.max(0.3, p(inst, ctx, "radius") * ctx.pixelScale()));
            int[] px = f.argb;
            int[] bp = bl.argb;
            Parallel.rows(f.height, y -> {
                int o = y * f.width;
                for (int x = 0; x < f.width; x++) {
                    int c = px[o + x], d = bp[o + x];
                    int r = ColorUtil.clampF((c >> 16 & 0xff) + ((c >> 16 & 0xff) - (d >> 16 & 0xff)) * amt);
                    int g = ColorUtil.clampF((c >> 8 & 0xff) + ((c >> 8 & 0xff) - (d >> 8 & 0xff)) * amt);
                    int b = ColorUtil.clampF((c & 0xff) + ((c & 0xff) - (d & 0xff)) * amt);
                    px[o + x] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
                }
            });
            return f;
        }
    }

    public static final class Glow extends BaseEffect {
        public Glow() {
            super("glow", "Glow", "Blur", "Blooms bright areas.",
                    ParamDef.of("threshold", "Threshold", 0, 1, 0.6),
                    ParamDef.of("radius", "Radius", 1, 80, 20, "px"),
                    ParamDef.of("intensity", "Intensity", 0, 3, 1));
        }

        /**
         * Bloom in three steps: copy bright pixels into a black frame, blur that frame, then
         * screen it over the original in place, weighted by intensity. Zero intensity returns f
         * unchanged.
         */
        @Override public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double th = p(inst, ctx, "threshold");
            double inten = p(inst, ctx, "intensity");
            if (inten <= 0) return f;
            // Bright pass.
            Frame bright = new Frame(f.width, f.height);
            int[] px = f.argb;
            int[] bp = bright.argb;
            // This loop runs serially. Pixels at or below the threshold become opaque black, so
            // they add nothing when screened.
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                float l = ColorUtil.luma(c);
                if (l > th) {
                    // k rescales luma above the threshold to the remaining span. With threshold
                    // 0.6 and luma 0.8, k = 0.5 and a red of 200 becomes 100. The 0.001 floor
                    // stops a threshold of 1 from dividing by zero.
                    double k = (l - th) / Math.max(0.001, 1 - th);
                    bp[i] = ColorUtil.argb(255,
                            (int) (((c >> 16) & 0xff) * k),
                            (int) (((c >> 8) & 0xff) * k),
                            (int) ((c & 0xff) * k));
                } else bp[i] = 0xff000000;
            }
            Frame bl = Blur.gaussian(bright, p(inst, ctx, "radius") * ctx.pixelScale() / 2.0);
            int[] g = bl.argb;
            Parallel.rows(f.height, y -> {
                int o = y * f.width;
                for (int x = 0; x < f.width; x++) {
                    int c = px[o + x], d = g[o + x];
                    // Glow channels are multiplied by intensity, up to 3, which can push them past
                    // 255; screen caps them first.
                    int r = screen(c >> 16 & 0xff, (int) (((d >> 16) & 0xff) * inten));
                    int gg = screen(c >> 8 & 0xff, (int) (((d >> 8) & 0xff) * inten));
                    int b = screen(c & 0xff, (int) ((d & 0xff) * inten));
                    px[o + x] = (c & 0xff000000) | (r << 16) | (gg << 8) | b;
                }
            });
            return f;
        }
        /**
         * Screen blend on 0..255 channels: 255 − (255−a)(255−b)/255 with integer division, never
         * darker than a for b ≥ 0. For example, a=100 and b=128 gives 255 − 155·127/255 = 255 − 77
         * = 178.
         */
        private static int screen(int a, int b) {
            b = Math.min(255, b);
            return 255 - (255 - a) * (255 - b) / 255;
        }
    }

    // -------------------------------------------- directional motion blur

    public static final class MotionBlur extends BaseEffect {
        public MotionBlur() {
            super("motionblur", "Directional Motion Blur", "Blur",
                    "Streaks the image along a direction.",
                    ParamDef.of("angle", "Angle", -180, 180, 0, "°"),
                    ParamDef.of("length", "Length", 0, 120, 24, "px"));
        }
        /**
         * Length is scaled by pixel scale, and anything under one pixel returns f unchanged. The
         * angle is passed to Blur.directional without scaling.
         */
        @Override public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double len = p(inst, ctx, "length") * ctx.pixelScale();
            if (len < 1) return f;
            return Blur.directional(f, p(inst, ctx, "angle"), len);
        }
    }

    // ========================================================= STYLIZE

    /** Radial darkening towards the corners. */
    public static final class Vignette extends BaseEffect {
        public Vignette() {
            super("vignette", "Vignette", "Stylize", "Darkens the edges.",
                    ParamDef.of("amount", "Amount", 0, 1, 0.5),
                    ParamDef.of("size", "Size", 0, 1, 0.55),
                    ParamDef.of("softness", "Softness", 0.01, 1, 0.45));
        }
        /**
         * Each pixel is darkened by k = 1 − v × amount, where v smoothsteps from 0 at normalised
         * distance size to 1 at size + softness.
         */
        @Override public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double amt = p(inst, ctx, "amount");
            double size = p(inst, ctx, "size");
            double soft = p(inst, ctx, "softness");
            int w = f.width, h = f.height;
            double cx = w / 2.0, cy = h / 2.0;
            // Dividing by the half-diagonal maps the centre to distance 0 and the corners to about
            // 1.
            double norm = Math.sqrt(cx * cx + cy * cy);
            int[] px = f.argb;
            Parallel.rows(h, y -> {
                for (int x = 0; x < w; x++) {
                    double dx = (x + 0.5 - cx) / norm;
                    double dy = (y + 0.5 - cy) / norm;
                    double d = Math.sqrt(dx * dx + dy * dy);
                    // With the defaults (size 0.55, softness 0.45), pixels nearer than 0.55 keep
                    // full brightness. A corner at d≈1 gets v≈1, so k = 0.5 at amount 0.5. The
                    // softness range starts at 0.01, so the span given to smooth is not
                    // zero-width.
                    double v = smooth(size, size + soft, d);
                    double k = 1.0 - v * amt;
                    int c = px[y * w + x];
                    px[y * w + x] = (c & 0xff000000) | (ColorUtil.clampF((c >> 16 & 0xff) * k) << 16)
                            | (ColorUtil.clampF((c >> 8 & 0xff) * k) << 8)
                            | ColorUtil.clampF((c & 0xff) * k);
                }
            });
            return f;
        }
    }

    /** Animated high-frequency luminance noise. */
    public static final class FilmGrain extends BaseEffect {
        public FilmGrain() {
            super("grain", "Film Grain", "Stylize", "Animated photographic grain.",
                    ParamDef.of("amount", "Amount", 0, 1, 0.25),
                    ParamDef.of("size", "Grain size", 1, 6, 1.5, "px"));
        }
        /**
         * The same offset is added to R, G and B, so the grain shifts brightness rather than hue.
         * Offsets span ±amount × 40, for example ±10 at the default 0.25.
         */
        @Override public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double amt = p(inst, ctx, "amount") * 80.0;
            double size = Math.max(1, p(inst, ctx, "size") * ctx.pixelScale());
            // The seed depends only on the frame index, so rendering the same frame twice gives
            // identical grain while different frames differ.
            long seed = ctx.frameIndex() * 0x9E3779B97F4A7C15L;
            int w = f.width;
            int[] px = f.argb;
            Parallel.rows(f.height, y -> {
                for (int x = 0; x < w; x++) {
                    // Pixels are grouped into size-wide cells that share one hash value. With size
                    // 1.5, x = 0 and 1 fall in cell 0 and x = 2 falls in cell 1.
                    long gx = (long) (x / size), gy = (long) (y / size);
                    double n = (hash(gx, gy, seed) - 0.5) * amt;
                    int c = px[y * w + x];
                    px[y * w + x] = (c & 0xff000000) | (ColorUtil.clampF((c >> 16 & 0xff) + n) << 16)
                            | (ColorUtil.clampF((c >> 8 & 0xff) + n) << 8)
                            | ColorUtil.clampF((c & 0xff) + n);
                }
            });
            return f;
        }
    }

    /** Radial red/blue colour fringing towards the edges. */
    public static final class ChromaticAberration extends BaseEffect {
        public ChromaticAberration() {
            super("chromatic", "Chromatic Aberration", "Stylize",
                    "Splits colour channels towards the edges.",
                    ParamDef.of("amount", "Amount", 0, 30, 6, "px"));
        }
        /**
         * Red is sampled amount pixels outward from the centre and blue the same distance inward.
         * Green and alpha come straight from the pixel, giving fringes that widen toward the
         * edges. A scaled amount under 0.25 returns f unchanged.
         */
        @Override public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            double amt = p(inst, ctx, "amount") * ctx.pixelScale();
            if (amt < 0.25) return f;
            // Sampling reads neighbouring pixels, so all reads come from this copy while results
            // go into f.
            Frame src = f.copy();
            int w = f.width, h = f.height;
            double cx = w / 2.0, cy = h / 2.0;
            // norm is the larger half-dimension, so the offset reaches the full amount at the
            // middle of the longer edges and exceeds it toward the corners.
            double norm = Math.max(cx, cy);
            Parallel.rows(h, y -> {
                for (int x = 0; x < w; x++) {
                    double dx = (x - cx) / norm, dy = (y - cy) / norm;
                    int rC = src.sample(x + 0.5 + dx * amt, y + 0.5 + dy * amt);
                    int bC = src.sample(x + 0.5 - dx * amt, y + 0.5 - dy * amt);
                    int c = src.argb[y * w + x];
                    // The mask 0xff00ff00 keeps the pixel's own alpha and green.
                    f.argb[y * w + x] = (c & 0xff00ff00) | (rC & 0x00ff0000) | (bC & 0x000000ff);
                }
            });
            return f;
        }
    }

    /** Blocky mosaic: each block is filled with its average colour. */
    public static final class Pixelate extends BaseEffect {
        public Pixelate() {
            super("pixelate", "Pixelate", "Stylize", "Blocky, Minecraft-style mosaic.",
                    ParamDef.of("size", "Block size", 1, 120, 16, "px"));
        }
        @Override public Frame apply(Frame f, EffectInstance inst, EffectContext ctx) {
            // Math.round returns a long, hence the cast. A scaled size that rounds to 1 or less
            // leaves f unchanged.
            int bs = (int) Math.max(1, Math.round(p(inst, ctx, "size") * ctx.pixelScale()));
            if (bs <= 1) return f;
            int w = f.width, h = f.height;
            // Ceiling division: a height of 100 with block size 16 gives 7 block rows, the last
            // covering pixel rows 96–99 only.
            int rows = (h + bs - 1) / bs;
            // Each task owns one band of whole blocks, and tasks share no pixels, so every band
            // can be averaged and overwritten in place.
            Parallel.rows(rows, by -> {
                int y0 = by * bs;
                int y1 = Math.min(h, y0 + bs);
                for (int x0 = 0; x0 < w; x0 += bs) {
                    int x1 = Math.min(w, x0 + bs);
                    // n is at least 1 because every clipped block keeps x1 > x0 and y1 > y0. Alpha
                    // is averaged the same way as the colour channels.
                    long a = 0, r = 0, g = 0, b = 0, n = 0;
                    for (int y = y0; y < y1; y++)
                        for (int x = x0; x < x1; x++) {
                            int c = f.argb[y * w + x];
                            a += c >>> 24; r += c >> 16 & 0xff; g += c >> 8 & 0xff; b += c & 0xff; n++;
                        }
                    int avg = ColorUtil.argb((int) (a / n), (int) (r / n), (int) (g / n), (int) (b / n));
                    for (int y = y0; y < y1; y++)
                        for (int x = x0; x < x1; x++)
                            f.argb[y * w + x] = avg;
                }
            });
            return f;
        }
    }

    // --------------------------------------------------------- helpers

    static double smooth(double e0, double e1, double x) {
        // Smoothstep: t is x's position between e0 and e1, clamped to 0..1 and then eased as 3t² −
        // 2t³, so x halfway gives 0.5. e1 must differ from e0.
        double t = Math.max(0, Math.min(1, (x - e0) / (e1 - e0)));
        return t * t * (3 - 2 * t);
    }

    /**
     * Deterministic pseudo-random value for a grain cell and seed. The coordinates are multiplied
     * by large constants and xored with the seed, then shift-xor and multiply rounds spread the
     * bits.
     */
    static double hash(long x, long y, long seed) {
        long h = x * 7146057691288625177L ^ y * 2232777461L ^ seed;
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L; h ^= h >>> 33;
        // The top 53 bits fill a double's mantissa, so the result lies in [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    // ---------------------------------------------- depth-of-field (post)

    /**
     * Single-plane depth of field driven by the frame's depth buffer.
     * The circle of confusion grows with each pixel's distance from {@code focus}.
     * Each pixel is blended between the sharp frame, a mildly blurred layer and a
     * strongly blurred layer according to its circle of confusion.
     */
    public static Frame depthOfField(Frame f, double focus, double strength, double pixelScale) {
        // With no depth buffer or negligible strength the input is returned as is. Otherwise a new
        // frame is built and f itself is not written.
        if (f.depth == null || strength <= 0.001) return f;
        // maxR is the strong layer's blur argument, 10 per unit of strength at scale 1; the mild
        // layer uses 35 % of it. Each layer has its own minimum.
        double maxR = 10.0 * strength * pixelScale;
        Frame b1 = Blur.gaussian(f, Math.max(0.5, maxR * 0.35));
        Frame b2 = Blur.gaussian(f, Math.max(0.8, maxR));
        float[] d = f.depth;
        Frame out = new Frame(f.width, f.height);
        // The output shares the input's depth array instead of copying it.
        out.depth = d;
        Parallel.rows(f.height, y -> {
            int o = y * f.width;
            for (int x = 0; x < f.width; x++) {
                int i = o + x;
                // Circle of confusion is the depth distance divided by the focus distance (focus
                // floored at 0.5), times strength, capped at 1. For example, focus 10, depth 15
                // and strength 1 give 0.5.
                double coc = Math.min(1.0, Math.abs(d[i] - focus) / Math.max(0.5, focus) * strength);
                int c;
                // From 0 to 0.5 the pixel blends from sharp into the mild blur, and from 0.5 to 1
                // from mild into strong. So 0.5 is exactly the mild layer, and 0.25 lies halfway
                // between sharp and mild.
                if (coc < 0.5) c = ColorUtil.lerp(f.argb[i], b1.argb[i], coc * 2.0);
                else c = ColorUtil.lerp(b1.argb[i], b2.argb[i], (coc - 0.5) * 2.0);
                out.argb[i] = c;
            }
        });
        return out;
    }
}
