package dev.zenrerex.core.image;

import dev.zenrerex.core.util.Parallel;

/** Filtering: bilinear for up-scaling and mild down-scaling, area sampling
 *  (box prefilter) for stronger down-scaling. The area path weights colors
 *  by alpha, then divides. */
public final class Resample {
    private Resample() {}

    /** Resizes with area-average when shrinking by more than 1.5x, bilinear otherwise. */
    public static Frame resize(Frame src, int w, int h) {
        // Unlike fitInto, a same-size request still returns an independent copy.
        if (w == src.width && h == src.height) return src.copy();
        Frame out = new Frame(w, h);
        double sx = (double) src.width / w, sy = (double) src.height / h;
        // If either axis shrinks by more than 1.5x, both axes use the area path.
        if (sx > 1.5 || sy > 1.5) {
            // Area downsample with a box covering the source footprint.
            Parallel.rows(h, y -> {
                int y0 = (int) (y * sy);
                // Ensures the box covers at least one source row and never runs past the last row.
                // The x1 line below does the same for columns.
                int y1 = Math.max(y0 + 1, Math.min(src.height, (int) ((y + 1) * sy)));
                for (int x = 0; x < w; x++) {
                    int x0 = (int) (x * sx);
                    int x1 = Math.max(x0 + 1, Math.min(src.width, (int) ((x + 1) * sx)));
                    long a = 0, r = 0, g = 0, b = 0, n = 0;
                    for (int yy = y0; yy < y1; yy++) {
                        int row = yy * src.width;
                        for (int xx = x0; xx < x1; xx++) {
                            int c = src.argb[row + xx];
                            // >>> keeps alpha in 0..255 with no sign extension.
                            int ca = c >>> 24;
                            a += ca;
                            // Colours are weighted by alpha, so fully transparent pixels add no
                            // colour to the average.
                            r += ((c >> 16) & 0xFF) * ca;
                            g += ((c >> 8) & 0xFF) * ca;
                            b += (c & 0xFF) * ca;
                            n++;
                        }
                    }
                    // An all-transparent box would divide by zero, so it is written as 0.
                    if (a == 0) out.argb[y * w + x] = 0;
                    else out.argb[y * w + x] = ColorUtil.argb((int) (a / n),
                            (int) (r / a), (int) (g / a), (int) (b / a));
                }
            });
        } else {
            Parallel.rows(h, y -> {
                // Maps output pixel centres to source space. sampleClamp then subtracts the half
                // pixel.
                double fy = (y + 0.5) * sy;
                for (int x = 0; x < w; x++) {
                    double fx = (x + 0.5) * sx;
                    out.argb[y * w + x] = sampleClamp(src, fx, fy);
                }
            });
        }
        return out;
    }

    /** Bilinear sample in source pixel space clamped at the borders. */
    public static int sampleClamp(Frame f, double x, double y) {
        x -= 0.5; y -= 0.5;
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        // Borders extend the edge pixel at full alpha, unlike Frame.sample, which fades to
        // transparent.
        int x1 = Math.min(f.width - 1, Math.max(0, x0 + 1));
        int y1 = Math.min(f.height - 1, Math.max(0, y0 + 1));
        x0 = Math.min(f.width - 1, Math.max(0, x0));
        y0 = Math.min(f.height - 1, Math.max(0, y0));
        return ColorUtil.bilerp(f.argb[y0 * f.width + x0], f.argb[y0 * f.width + x1],
                f.argb[y1 * f.width + x0], f.argb[y1 * f.width + x1], fx, fy);
    }
}
