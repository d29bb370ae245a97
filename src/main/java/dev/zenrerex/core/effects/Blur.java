/*
 * Blurs frames in two ways and returns a new Frame each time. gaussian approximates a Gaussian by
 * running three box blurs, each a horizontal then a vertical pass, over float planes of alpha and
 * premultiplied colour, then divides alpha back out. directional averages premultiplied samples
 * taken along a line through each pixel. Work is spread through Parallel.rows, and each task
 * writes only its own row or column of the destination.
 */
package dev.zenrerex.core.effects;

import dev.zenrerex.core.image.ColorUtil;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.util.Parallel;

/** Fast separable Gaussian blur (3-pass box approximation, premultiplied alpha). */
public final class Blur {
    private Blur() {
    }

    public static Frame gaussian(Frame src, double sigma) {
        // Sigmas under 0.3 skip the blur and return src.copy() rather than src itself.
        if (sigma < 0.3) return src.copy();
        int w = src.width, h = src.height, n = w * h;
        float[] a = new float[n], r = new float[n], g = new float[n], b = new float[n];
        // Splits each pixel into alpha in 0..1 and colour on a 0..255 scale multiplied by that
        // alpha, so transparent pixels add no colour to their neighbours when averaged; for
        // example 0x80FF0000 gives alpha about 0.502 and red about 128.
        for (int i = 0; i < n; i++) {
            int c = src.argb[i];
            float ca = (c >>> 24) / 255f;
            a[i] = ca;
            r[i] = ((c >> 16) & 0xFF) * ca;
            g[i] = ((c >> 8) & 0xFF) * ca;
            b[i] = (c & 0xFF) * ca;
        }
        int[] boxes = boxesForGauss(sigma, 3);
        // boxH writes into tmp and boxV writes back into the channel, so after each pair the
        // channel array holds the result and tmp can be reused for every box and channel.
        float[] tmp = new float[n];
        for (float[] ch : new float[][]{a, r, g, b}) {
            for (int box : boxes) {
                // An odd box width w has radius (w-1)/2, so a width of 5 averages 2 pixels on each
                // side.
                int rad = (box - 1) / 2;
                boxH(ch, tmp, w, h, rad);
                boxV(tmp, ch, w, h, rad);
            }
        }
        Frame out = new Frame(w, h);
        for (int i = 0; i < n; i++) {
            float ca = a[i];
            // Near-zero alpha becomes fully transparent black, which also keeps the colour sums
            // from being divided by almost nothing.
            if (ca <= 1e-4f) {
                out.argb[i] = 0;
            } else {
                // Dividing by alpha undoes the premultiplication before packing.
                out.argb[i] = ColorUtil.argb(ColorUtil.clampF(ca * 255),
                        ColorUtil.clampF(r[i] / ca), ColorUtil.clampF(g[i] / ca), ColorUtil.clampF(b[i] / ca));
            }
        }
        return out;
    }

    /**
     * Returns n odd box widths whose repeated application roughly matches variance sigma squared:
     * wl is the ideal width rounded down to odd, and the first m boxes get wl while the rest get
     * wl+2. For example, sigma 2 and n 3 give wIdeal about 4.12, so wl is 3 and wu is 5. mIdeal is
     * -24/-16 = 1.5, so m is 2 and the result is {3,3,5}. Sigma 0.3 gives {1,1,1}, which means
     * radius 0 and plain copies.
     */
    static int[] boxesForGauss(double sigma, int n) {
        double wIdeal = Math.sqrt((12 * sigma * sigma / n) + 1);
        int wl = (int) Math.floor(wIdeal);
        if (wl % 2 == 0) wl--;
        int wu = wl + 2;
        double mIdeal = (12 * sigma * sigma - n * wl * wl - 4 * n * wl - 3 * n) / (-4.0 * wl - 4);
        long m = Math.round(mIdeal);
        int[] sizes = new int[n];
        for (int i = 0; i < n; i++) sizes[i] = i < m ? wl : wu;
        return sizes;
    }

    /**
     * Running-sum box filter along each row. acc holds the sum of the 2r+1 samples centred on x,
     * and samples past either end take the row's first or last value, so the cost per pixel does
     * not depend on r.
     */
    private static void boxH(float[] src, float[] dst, int w, int h, int r) {
        if (r <= 0) {
            System.arraycopy(src, 0, dst, 0, src.length);
            return;
        }
        float inv = 1f / (r + r + 1);
        Parallel.rows(h, y -> {
            int row = y * w;
            float first = src[row];
            float last = src[row + w - 1];
            // Seeds acc with the window centred at x = -1: r+1 out-of-range positions worth first,
            // plus src[0..r-1]; the Math.min repeats the last pixel when the row is narrower than
            // r.
            float acc = (r + 1) * first;
            for (int j = 0; j < r; j++) acc += src[row + Math.min(j, w - 1)];
            // Each step adds the sample entering at x+r and drops the one leaving at x-r-1,
            // keeping the window centred on x.
            for (int x = 0; x < w; x++) {
                int addIdx = x + r;
                int subIdx = x - r - 1;
                acc += addIdx < w ? src[row + addIdx] : last;
                acc -= subIdx >= 0 ? src[row + subIdx] : first;
                dst[row + x] = acc * inv;
            }
        });
    }

    /**
     * Same running-sum filter as boxH, but down each column with a stride of w; Parallel.rows is
     * given w here, so each task handles one column x.
     */
    private static void boxV(float[] src, float[] dst, int w, int h, int r) {
        if (r <= 0) {
            System.arraycopy(src, 0, dst, 0, src.length);
            return;
        }
        float inv = 1f / (r + r + 1);
        Parallel.rows(w, x -> {
            float first = src[x];
            float last = src[(h - 1) * w + x];
            // Seeds the window for y = -1 the same way as boxH, clamping to the last row when the
            // column is shorter than r.
            float acc = (r + 1) * first;
            for (int j = 0; j < r; j++) acc += src[Math.min(j, h - 1) * w + x];
            for (int y = 0; y < h; y++) {
                int addIdx = y + r;
                int subIdx = y - r - 1;
                acc += addIdx < h ? src[addIdx * w + x] : last;
                acc -= subIdx >= 0 ? src[subIdx * w + x] : first;
                dst[y * w + x] = acc * inv;
            }
        });
    }

    /** Directional blur along an angle (degrees) and length (px). */
    public static Frame directional(Frame src, double angleDeg, double length) {
        // Lengths below one pixel return an unblurred copy.
        if (length < 1) return src.copy();
        int w = src.width, h = src.height;
        // Unit step along the angle: 0 degrees points along +x and 90 degrees along +y.
        double dx = Math.cos(Math.toRadians(angleDeg));
        double dy = Math.sin(Math.toRadians(angleDeg));
        // Sample count is ceil(length) kept within 3..64; for example, length 10.2 gives 11
        // samples and length 200 gives 64.
        int samples = (int) Math.min(64, Math.max(3, Math.ceil(length)));
        Frame out = new Frame(w, h);
        Parallel.rows(h, y -> {
            for (int x = 0; x < w; x++) {
                double a = 0, r = 0, g = 0, b = 0;
                for (int s = 0; s < samples; s++) {
                    // Spreads samples evenly from -length/2 to +length/2 around the pixel; for
                    // example, 3 samples over length 4 give offsets -2, 0 and 2.
                    double t = ((double) s / (samples - 1) - 0.5) * length;
                    int sx = (int) Math.round(x + dx * t);
                    int sy = (int) Math.round(y + dy * t);
                    // Samples falling outside the frame are clamped to the nearest edge pixel.
                    sx = Math.max(0, Math.min(w - 1, sx));
                    sy = Math.max(0, Math.min(h - 1, sy));
                    int c = src.argb[sy * w + sx];
                    double ca = (c >>> 24) / 255.0;
                    a += ca;
                    r += ((c >> 16) & 0xFF) * ca;
                    g += ((c >> 8) & 0xFF) * ca;
                    b += (c & 0xFF) * ca;
                }
                if (a <= 1e-6) {
                    out.argb[y * w + x] = 0;
                } else {
                    // Output alpha is the mean sample alpha, and colour is the alpha-weighted
                    // mean, so transparent samples do not darken the result.
                    out.argb[y * w + x] = ColorUtil.argb(ColorUtil.clampF(a / samples * 255),
                            ColorUtil.clampF(r / a), ColorUtil.clampF(g / a), ColorUtil.clampF(b / a));
                }
            }
        });
        return out;
    }
}
