/*
 * Registers the transition kinds that can be picked and renders one frame of a transition between
 * two frames. The registry is filled once in a static block, and its ids match the case labels in
 * blend. The one exception is "crossfade", which is handled by the default branch along with any
 * unknown id. blend clamps progress, allocates an output the size of a, and reads b with a's width
 * and height, so both frames must share that size. Most branches hand rows to Parallel.rows, where
 * each row callback writes only that row's pixels; blur and crossfade loop on the calling thread.
 */
package dev.zenrerex.core.effects;

import dev.zenrerex.core.image.ColorUtil;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.util.Parallel;

import java.util.LinkedHashMap;
import java.util.Map;

/** Transition types rendered between adjacent clips. */
public final class Transitions {

    /**
     * Display metadata for one transition; directional is true only for wipe and slide, the two
     * branches of blend that read the direction argument.
     */
    public record Info(String id, String name, String description, boolean directional) {}

    /**
     * Public and mutable; LinkedHashMap keeps the order of the add calls, so listing it yields
     * crossfade first and pixel_dissolve last.
     */
    public static final Map<String, Info> ALL = new LinkedHashMap<>();
    static {
        add("crossfade", "Crossfade", "Dissolve from one clip into the next.", false);
        add("fade_black", "Fade to Black", "Dip through black.", false);
        add("wipe", "Wipe", "A soft edge sweeps across.", true);
        add("slide", "Slide", "The new clip pushes the old one out.", true);
        add("zoom", "Zoom", "Zoom through into the next clip.", false);
        add("blur", "Blur", "Blur out, blur in.", false);
        add("glitch", "Glitch", "Digital tearing and RGB split.", false);
        add("pixel_dissolve", "Pixel Dissolve", "Blocks flip over like breaking blocks.", false);
    }

    /**
     * The id is both the key and the record's id; adding an existing id replaces its Info but
     * keeps its original position in the map.
     */
    private static void add(String id, String name, String desc, boolean dir) {
        ALL.put(id, new Info(id, name, desc, dir));
    }

    private Transitions() {}

    /**
     * Blend frame a into frame b at progress t∈[0,1]. Output is a new frame of a's size.
     * direction: 0=left→right, 1=right→left, 2=top→bottom, 3=bottom→top.
     */
    public static Frame blend(String type, int direction, Frame a, Frame b, double progress,
                              long frameIndex, double pixelScale) {
        // Clamping lets callers overshoot, e.g. progress 1.3 renders exactly like 1.0.
        double p = Math.max(0, Math.min(1, progress));
        int w = a.width, h = a.height;
        Frame out = new Frame(w, h);
        switch (type) {
            case "fade_black" -> {
                Frame src = p < 0.5 ? a : b;
                // First half darkens a, second half lifts b out of black: p=0.25 gives k=0.5 (a
                // half dark), p=0.5 gives k=0 (pure black), p=0.75 gives b half dark.
                double k = p < 0.5 ? 1.0 - p * 2 : (p - 0.5) * 2;
                Parallel.rows(h, y -> {
                    for (int x = 0; x < w; x++) {
                        int i = y * w + x;
                        out.argb[i] = ColorUtil.lerp(src.argb[i], 0xFF000000, 1.0 - k);
                    }
                });
            }
            case "wipe" -> {
                double feather = 0.06;
                Parallel.rows(h, y -> {
                    for (int x = 0; x < w; x++) {
                        // u is the pixel-centre position along the sweep axis, in (0,1);
                        // directions 1 and 3 flip it so the sweep starts from the opposite side.
                        double u = switch (direction) {
                            case 1 -> 1.0 - (x + 0.5) / w;
                            case 2 -> (y + 0.5) / h;
                            case 3 -> 1.0 - (y + 0.5) / h;
                            default -> (x + 0.5) / w;
                        };
                        // Scales the band [edge, edge+feather] so it sits at [-0.06, 0] at p=0
                        // (every u above it, all a) and at [1, 1.06] at p=1 (every u below it, all
                        // b).
                        double edge = p * (1 + feather) - feather;
                        double m = FilterEffects.smooth(edge, edge + feather, u);
                        int i = y * w + x;
                        out.argb[i] = ColorUtil.lerp(b.argb[i], a.argb[i], m);
                    }
                });
            }
            case "slide" -> {
                // Ease-in-out curve 3p²−2p³: p=0.25 gives 0.15625, p=0.5 gives 0.5, so the push
                // starts and ends slowly.
                double e = p * p * (3 - 2 * p);
                int dx = 0, dy = 0;
                // Unit vector a moves along: direction 0 moves a toward negative x, 1 toward
                // positive x, 2 up, 3 down.
                switch (direction) {
                    case 1 -> dx = 1;
                    case 2 -> dy = -1;
                    case 3 -> dy = 1;
                    default -> dx = -1;
                }
                // Copies are needed because the lambda may capture only effectively final locals
                // and dx/dy are assigned inside the switch.
                int fdx = dx, fdy = dy;
                Parallel.rows(h, y -> {
                    for (int x = 0; x < w; x++) {
                        double ox = fdx * e * w;
                        double oy = fdy * e * h;
                        // a slides out, b enters behind it
                        int ax = (int) Math.round(x - ox), ay = (int) Math.round(y - oy);
                        // b sits exactly one frame behind a, so at most one lookup is in range;
                        // e.g. direction 0, w=100, e=0.3: x=80 gives ax=110 (outside) and bx=10
                        // (b), while x=50 gives ax=80 (a).
                        int bx = (int) Math.round(x - ox + fdx * w), by = (int) Math.round(y - oy + fdy * h);
                        int c = 0;
                        if (bx >= 0 && bx < w && by >= 0 && by < h) c = b.argb[by * w + bx];
                        else if (ax >= 0 && ax < w && ay >= 0 && ay < h) c = a.argb[ay * w + ax];
                        out.argb[y * w + x] = c;
                    }
                });
            }
            case "zoom" -> {
                // Dividing offsets from the centre by za magnifies a from 1× to 2.5×; zb runs
                // 0.4→1, so b starts shrunk and reaches normal size at p=1.
                double za = 1.0 + p * 1.5;   // outgoing clip zooms past
                double zb = 0.4 + 0.6 * p;   // incoming clip grows from behind
                double cx = w / 2.0, cy = h / 2.0;
                // The cross-blend is confined to the ramp between p=0.3 and p=0.7.
                double mix = FilterEffects.smooth(0.3, 0.7, p);
                Parallel.rows(h, y -> {
                    for (int x = 0; x < w; x++) {
                        int ca = a.sample(cx + (x + 0.5 - cx) / za, cy + (y + 0.5 - cy) / za);
                        int cb = b.sample(cx + (x + 0.5 - cx) / zb, cy + (y + 0.5 - cy) / zb);
                        out.argb[y * w + x] = ColorUtil.lerp(ca, cb, mix);
                    }
                });
            }
            case "blur" -> {
                // Blur strength follows sin over [0,π]: zero at both ends, peaking at
                // 18×pixelScale at p=0.5, so both frames blur equally before a linear crossfade.
                double sigma = Math.sin(p * Math.PI) * 18.0 * pixelScale;
                Frame ba = Blur.gaussian(a, sigma), bb = Blur.gaussian(b, sigma);
                for (int i = 0; i < out.argb.length; i++) out.argb[i] = ColorUtil.lerp(ba.argb[i], bb.argb[i], p);
            }
            case "glitch" -> {
                double intensity = Math.sin(p * Math.PI);
                // Rows are grouped into bands of h/24 rows, at least 2 (h=1080 gives 45); every
                // row in a band hashes the same band index, so the band tears as one strip.
                int band = Math.max(2, (int) (h / 24.0));
                // Hard cut from a to b at the midpoint, where intensity is highest and hides the
                // switch.
                Frame src = p < 0.5 ? a : b;
                Parallel.rows(h, y -> {
                    double r = FilterEffects.hash(y / band, frameIndex, 77);
                    // Bands whose hash exceeds 0.6 shift by (hash−0.5)×quarter width×intensity;
                    // the hash inputs are band, frameIndex and a fixed salt.
                    int shift = r > 0.6 ? (int) ((FilterEffects.hash(y / band, frameIndex, 13) - 0.5)
                            * w * 0.25 * intensity) : 0;
                    int split = (int) (intensity * 10.0 * pixelScale);
                    for (int x = 0; x < w; x++) {
                        // floorMod wraps the shift around the row, so negative or overlong offsets
                        // stay inside [0,w).
                        int sx = Math.floorMod(x - shift, w);
                        int cR = src.argb[y * w + Math.min(w - 1, Math.max(0, sx + split))];
                        int cG = src.argb[y * w + sx];
                        int cB = src.argb[y * w + Math.min(w - 1, Math.max(0, sx - split))];
                        // Alpha and green come from the shifted pixel, red from split pixels to
                        // the right and blue from split pixels to the left (10 px at p=0.5,
                        // pixelScale 1).
                        out.argb[y * w + x] = (cG & 0xFF00FF00) | (cR & 0x00FF0000) | (cB & 0x000000FF);
                    }
                });
            }
            case "pixel_dissolve" -> {
                // Every pixel of a bs×bs block hashes the same block coordinates, so a whole block
                // switches from a to b once p passes its hash value.
                int bs = Math.max(2, (int) Math.round(32.0 * pixelScale));
                Parallel.rows(h, y -> {
                    for (int x = 0; x < w; x++) {
                        double r = FilterEffects.hash(x / bs, y / bs, 991);
                        int i = y * w + x;
                        out.argb[i] = r < p ? b.argb[i] : a.argb[i];
                    }
                });
            }
            // Also reached by any id without its own case.
            default -> { // crossfade
                for (int i = 0; i < out.argb.length; i++) out.argb[i] = ColorUtil.lerp(a.argb[i], b.argb[i], p);
            }
        }
        return out;
    }
}
