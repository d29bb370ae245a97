package dev.zenrerex.core.image;

import java.util.Arrays;

/** A rendered video frame: ARGB 8-bit buffer plus an optional per-pixel
 *  depth buffer (float). */
public final class Frame {
    public final int width;
    public final int height;
    /** ARGB 0xAARRGGBB, premultiplied by nothing. Index = y*width + x. */
    public final int[] argb;
    /** Depth per pixel. May be null. */
    public float[] depth;

    public Frame(int width, int height) {
        // A zero-size frame still gets a one-element buffer, so argb.length is not always
        // width*height.
        this(width, height, new int[Math.max(1, width * height)]);
    }

    /**
     * The array is stored as given, not copied, so the caller and this frame share the pixels.
     */
    public Frame(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    public Frame copy() {
        // The buffers are cloned so edits to the copy never reach this frame.
        Frame f = new Frame(width, height, argb.clone());
        if (depth != null) f.depth = depth.clone();
        return f;
    }

    public void fill(int color) { Arrays.fill(argb, color); }

    public int get(int x, int y) { return argb[y * width + x]; }

    public long bytes() {
        return (long) argb.length * 4L + (depth == null ? 0 : (long) depth.length * 4L);
    }

    /** Bilinear sample with edge-clamp, in pixel space.
     *  Coordinates outside [−1, width] etc also return transparent. */
    public int sample(double x, double y) {
        // Treat pixel centers as the sample anchors.
        x -= 0.5; y -= 0.5;
        // floor rather than a cast, so negative coordinates round down (for example, -0.3 becomes
        // -1).
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        int c00 = getClamped(x0, y0);
        int c10 = getClamped(x0 + 1, y0);
        int c01 = getClamped(x0, y0 + 1);
        int c11 = getClamped(x0 + 1, y0 + 1);
        return ColorUtil.bilerp(c00, c10, c01, c11, fx, fy);
    }

    private int getClamped(int x, int y) {
        // More than one pixel outside the image is fully transparent.
        if (x < -1 || y < -1 || x > width || y > height) return 0;
        if (x < 0 || y < 0 || x >= width || y >= height) {
            int cx = Math.max(0, Math.min(width - 1, x));
            int cy = Math.max(0, Math.min(height - 1, y));
            // In the one-pixel ring just outside, the nearest edge colour is kept with alpha
            // zeroed. Bilinear blending therefore fades to transparent across the last half pixel.
            return argb[cy * width + cx] & 0x00FFFFFF;
        }
        return argb[y * width + x];
    }

    /** Fits the frame into target keeping aspect, centered, padding transparent. */
    public Frame fitInto(int w, int h) {
        // Returns this frame itself, not a copy, so mutating the result mutates the source.
        if (w == width && h == height) return this;
        // Example: fitting 1920x1080 into 1080x1080 gives s = 0.5625, a 1080x608 image and oy =
        // 236.
        double s = Math.min((double) w / width, (double) h / height);
        int dw = Math.max(1, (int) Math.round(width * s));
        int dh = Math.max(1, (int) Math.round(height * s));
        Frame scaled = Resample.resize(this, dw, dh);
        if (dw == w && dh == h) return scaled;
        // A fresh buffer is zero-filled, so the padding comes out as transparent black.
        Frame out = new Frame(w, h);
        int ox = (w - dw) / 2, oy = (h - dh) / 2;
        for (int y = 0; y < dh; y++)
            System.arraycopy(scaled.argb, y * dw, out.argb, (y + oy) * w + ox, dw);
        return out;
    }
}
