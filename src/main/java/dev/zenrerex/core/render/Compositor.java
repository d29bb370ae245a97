package dev.zenrerex.core.render;

import dev.zenrerex.core.effects.EffectContext;
import dev.zenrerex.core.effects.EffectRegistry;
import dev.zenrerex.core.effects.Transitions;
import dev.zenrerex.core.image.ColorUtil;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.image.Resample;
import dev.zenrerex.core.project.BlendMode;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.EffectInstance;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.TextStyle;
import dev.zenrerex.core.project.Track;
import dev.zenrerex.core.project.Transform;
import dev.zenrerex.core.project.Transition;
import dev.zenrerex.core.text.TextRenderer;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.ClipTimeMapper;
import dev.zenrerex.core.util.Parallel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Flattens a project to a single canvas at a given time.
 *
 * <p>Composites track-by-track in the order {@link Project#visualTracks()} returns them. Within a
 * track, at most two clips are "active" at any instant — the outgoing and incoming sides of a
 * transition — which is exactly the shape {@link Transitions} expects.
 *
 * <p>This class decides <em>which</em> layers go <em>where</em> with <em>which</em> opacity, and
 * sources the layer pixels through a {@link FrameSources} so the same logic serves both live
 * playback and offline rendering.
 */
public final class Compositor {

    /** @param complete {@code false} if any layer wasn't ready or a stale source frame was reused. */
    public record Result(Frame frame, boolean complete) {}

    /**
     * Access-ordered map, so it keeps the 32 most recently used fitted images and evicts the least
     * recently used one.
     */
    private final Map<String, Frame> fittedImages = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Frame> e) { return size() > 32; }
    };

    public Result render(Project p, long t, int w, int h, FrameSources src, boolean blocking) {
        Frame canvas = new Frame(w, h);
        // The background is forced fully opaque whatever alpha the setting carries.
        canvas.fill(p.settings.background | 0xFF000000);
        boolean complete = true;
        int fps = p.settings.fps;
        long frameIndex = Time.frameIndex(t, fps);
        // Effects and transitions scale pixel sizes relative to 1080 lines; a 720-line render
        // gives about 0.667.
        double pixelScale = h / 1080.0;

        for (Track track : p.visualTracks()) {
            if (track.hidden) continue;
            List<Active> active = activeClips(p, track, t);
            if (active.isEmpty()) continue;

            if (active.size() == 1) {
                Active a = active.get(0);
                Clip c = a.clip;
                if (c.type == ClipType.ADJUSTMENT) {
                    // Adjustment clips process everything composited so far onto the canvas.
                    applyAdjustment(canvas, c, t, frameIndex, pixelScale, src);
                    continue;
                }
                Content content = content(p, c, t, w, h, src, blocking, frameIndex, pixelScale);
                if (content == null) { complete = false; continue; }
                if (!content.exact) complete = false;
                // A transition in with no adjacent predecessor runs against an empty layer.
                if (a.fromNothing) {
                    Transition tr = c.transitionIn;
                    // Math.max(1, ...) avoids division by zero for a zero-length transition.
                    double prog = (t - c.start) / (double) Math.max(1, tr.duration);
                    Frame layer = new Frame(w, h);
                    draw(layer, content.frame, c, t, content.opacityMul, content.offX, content.offY, content.scaleMul, BlendMode.NORMAL);
                    Frame blended = Transitions.blend(tr.type, tr.direction, new Frame(w, h), layer,
                            prog, frameIndex, pixelScale);
                    composite(canvas, blended, c.transform.blend);
                } else {
                    draw(canvas, content.frame, c, t, content.opacityMul, content.offX, content.offY, content.scaleMul, c.transform.blend);
                }
            } else {
                // Two active clips => transition between them.
                Active a = active.get(0), b = active.get(1);
                Transition tr = b.clip.transitionIn;
                // Progress is centred on the cut: 0 at half the transition before b's start, 0.5
                // at the start, 1 at half after. For a 1 s transition at 10 s and t = 10.25 s,
                // prog is 0.75. The halving matches activeClips.
                double prog = (t - (b.clip.start - tr.duration / 2)) / (double) Math.max(1, tr.duration);
                Frame la = layer(p, a.clip, t, w, h, src, blocking, frameIndex, pixelScale);
                Frame lb = layer(p, b.clip, t, w, h, src, blocking, frameIndex, pixelScale);
                // A missing side is replaced by a transparent layer so the transition still runs,
                // but the frame is flagged incomplete.
                if (la == null || lb == null) complete = false;
                if (la == null) la = new Frame(w, h);
                if (lb == null) lb = new Frame(w, h);
                Frame blended = Transitions.blend(tr.type, tr.direction, la, lb, prog, frameIndex, pixelScale);
                // The blend onto the canvas uses the incoming clip's mode.
                composite(canvas, blended, b.clip.transform.blend);
            }
        }
        // Checked once after all layers, because consumeStale reports every reuse since its
        // previous call.
        if (src.consumeStale()) complete = false;
        return new Result(canvas, complete);
    }

    private record Active(Clip clip, boolean fromNothing) {}

    /**
     * Clips active on a track at time t. A clip adjacent to its neighbour (gap within one frame)
     * is active from half of its own transition before its start until half of the next clip's
     * transition after its end, so two adjacent clips overlap around the cut.
     */
    static List<Active> activeClips(Project p, Track track, long t) {
        List<Active> out = new ArrayList<>(2);
        long tol = Time.frameDuration(p.settings.fps);
        List<Clip> clips = track.clips;
        for (int i = 0; i < clips.size(); i++) {
            Clip c = clips.get(i);
            Clip next = i + 1 < clips.size() ? clips.get(i + 1) : null;
            Clip prev = i > 0 ? clips.get(i - 1) : null;
            // Only adjacent clips (gap ≈ 0) are extended; an intentional gap
            // ([prev.end() ... c.start)) must stay empty, not be crossfaded.
            boolean prevAdj = prev != null && Math.abs(prev.end() - c.start) <= tol;
            // Adjacency allows a gap or overlap of up to one frame in either direction, so
            // rounding at the cut still counts as adjacent.
            boolean nextAdj = next != null && Math.abs(c.end() - next.start) <= tol;
            long half = (c.transitionIn != null && prevAdj) ? c.transitionIn.duration / 2 : 0;
            long tail = (nextAdj && next.transitionIn != null) ? next.transitionIn.duration / 2 : 0;
            long ws = c.start - half;
            long we = c.end() + tail;
            // The window is half-open, so at exactly we the next clip takes over alone.
            if (t < ws || t >= we) continue;
            // Only a clip with no adjacent predecessor fades in from nothing, and only during
            // [start, start + duration). Its window starts at c.start because half is 0.
            boolean fromNothing = c.transitionIn != null && !prevAdj
                    && t < c.start + c.transitionIn.duration && t >= c.start;
            out.add(new Active(c, fromNothing));
        }
        // Anything beyond a pair is overlap from elongated neighbours — keep the latest two.
        if (out.size() > 2) out = out.subList(out.size() - 2, out.size());
        // When the later clip has no transition in, there is no blend and it simply covers the
        // earlier one. This relies on track.clips being ordered, because later list entries win.
        if (out.size() == 2 && out.get(1).clip.transitionIn == null) out = List.of(out.get(1));
        return out;
    }

    /** Layer content with the clip's effects applied, plus per-frame transform extras. */
    private record Content(Frame frame, boolean exact, double opacityMul,
                           double offX, double offY, double scaleMul) {}

    /** The clip's pixels with its transform and effects applied, onto transparent. */
    private Frame layer(Project p, Clip c, long t, int w, int h, FrameSources src,
                        boolean blocking, long frameIndex, double pixelScale) {
        Content content = content(p, c, t, w, h, src, blocking, frameIndex, pixelScale);
        if (content == null) return null;
        Frame layer = new Frame(w, h);
        draw(layer, content.frame, c, t, content.opacityMul, content.offX, content.offY,
                content.scaleMul, BlendMode.NORMAL);
        return layer;
    }

    /**
     * The clip's decoded source pixels plus its per-frame extras. Effects run here (on a copy of the
     * source) but the transform does NOT — the caller applies it via {@link #draw}.
     *
     * @return null if the source isn't ready yet or the clip type has no content.
     */
    private Content content(Project p, Clip c, long t, int w, int h, FrameSources src,
                            boolean blocking, long frameIndex, double pixelScale) {
        long local = c.local(t);
        boolean exact = true;
        double opacityMul = 1, offX = 0, offY = 0, scaleMul = 1;
        Frame f;
        MediaItem m = p.media(c.mediaId);
        switch (c.type) {
            case VIDEO -> {
                // Unusable media yields the checkerboard rather than null, so the frame still
                // counts as complete.
                if (m == null || !m.usable()) return missing(w, h);
                double secs = Time.toSeconds(ClipTimeMapper.sourceTime(c, t));
                f = src.video(m, secs, w, h, blocking);
                if (f == null) return null;
            }
            case IMAGE -> {
                if (m == null || !m.usable()) return missing(w, h);
                Frame img = src.image(m, blocking);
                if (img == null) return null;
                f = fitted(m.path, img, w, h);
            }
            case REPLAY -> {
                if (m == null || !m.usable()) return missing(w, h);
                f = src.replay(c, m, ClipTimeMapper.sourceTime(c, t), local, w, h, blocking);
                if (f == null) return null;
            }
            case TEXT -> {
                TextStyle s = c.text != null ? c.text : new TextStyle();
                TextRenderer.Anim an = TextRenderer.animate(s, local, c.duration);
                f = TextRenderer.render(s, w, h, an.visibleChars());
                opacityMul = an.alpha();
                offX = an.offsetX(); offY = an.offsetY(); scaleMul = an.scale();
            }
            case COLOR -> { f = new Frame(w, h); f.fill(c.fillColor); }
            // Types with no pixels here, such as ADJUSTMENT reaching a transition pair, return
            // null. Callers then treat the layer as not ready.
            default -> { return null; }
        }
        // Effect chains mutate, so operate on a copy of whatever the source returned.
        if (!c.effects.isEmpty()) {
            boolean any = false;
            // If every effect is disabled, skip the chain and the copy.
            for (EffectInstance e : c.effects) any |= e.enabled;
            if (any) {
                // Fitted images are shared cache entries, so mutating f in place would alter every
                // later frame that uses the same image.
                Frame work = f.copy();
                f = EffectRegistry.applyChain(work, c.effects,
                        new EffectContext(local, frameIndex, pixelScale, src::lut));
            }
        }
        return new Content(f, exact, opacityMul, offX, offY, scaleMul);
    }

    /** A visible "clip is missing" checkerboard so broken links are obvious in the preview. */
    private static Content missing(int w, int h) {
        Frame f = new Frame(w, h);
        // Two-tone checker in dark reds, in grid-aligned cells.
        int cell = Math.max(8, h / 12);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean on = ((x / cell + y / cell) % 2) == 0;
                f.argb[y * w + x] = on ? 0xFF5A1010 : 0xFF200808;
            }
        }
        return new Content(f, true, 1, 0, 0, 1);
    }

    private Frame fitted(String key, Frame img, int w, int h) {
        String k = key + "@" + w + "x" + h;
        synchronized (fittedImages) {
            Frame f = fittedImages.get(k);
            if (f != null) return f;
        }
        // Fit inside the canvas keeping aspect ratio. For example, 4000x3000 into 1920x1080 gives
        // s = 0.36 and 1440x1080. Math.max(1, ...) keeps at least one pixel.
        double s = Math.min(w / (double) img.width, h / (double) img.height);
        int fw = Math.max(1, (int) Math.round(img.width * s));
        int fh = Math.max(1, (int) Math.round(img.height * s));
        Frame f = Resample.resize(img, fw, fh);
        synchronized (fittedImages) { fittedImages.put(k, f); }
        return f;
    }

    /** Apply an adjustment clip's effect chain to everything composited so far on the canvas. */
    private void applyAdjustment(Frame canvas, Clip c, long t, long frameIndex,
                                 double pixelScale, FrameSources src) {
        long local = c.local(t);
        double op = c.transform.opacity.at(local);
        op = Math.max(0, Math.min(1, op));
        if (op <= 0) return;
        // The chain runs on a copy so the partial-opacity lerp can still read the original canvas
        // pixels.
        Frame adjusted = EffectRegistry.applyChain(canvas.copy(), c.effects,
                new EffectContext(local, frameIndex, pixelScale, src::lut));
        if (op >= 1) {
            System.arraycopy(adjusted.argb, 0, canvas.argb, 0, canvas.argb.length);
        } else {
            for (int i = 0; i < canvas.argb.length; i++) {
                canvas.argb[i] = ColorUtil.lerp(canvas.argb[i], adjusted.argb[i], op);
            }
        }
    }

    /**
     * Draw a pre-composed {@code srcF} onto the canvas under clip c's transform (opacity/position/
     * scale/rotation/flip) multiplied by the given extras. When the transform is identity and
     * pixel-aligned this is a straight parallel blit.
     */
    static void draw(Frame dst, Frame srcF, Clip c, long t, double opacityMul, double offX, double offY,
                     double scaleMul, BlendMode mode) {
        long local = c.local(t);
        Transform tr = c.transform;
        double opacity = Math.max(0.0, Math.min(1.0, tr.opacity.at(local) * opacityMul));
        if (opacity <= 0.001) return;
        int w = dst.width, h = dst.height;
        double scale = tr.scale.at(local) * scaleMul;
        double rot = Math.toRadians(tr.rotation.at(local));
        // Position is a fraction of the canvas measured from its centre. posX = 0.25 on a
        // 1920-wide canvas puts cx at 1440.
        double cx = w / 2.0 + (tr.posX.at(local) + offX) * w;
        double cy = h / 2.0 + (tr.posY.at(local) + offY) * h;
        int sw = srcF.width, sh = srcF.height;
        if (scale <= 0.0001) return;

        // Fast path: identity transform => per-pixel blit parallel by rows.
        boolean simple = Math.abs(rot) < 1e-9 && Math.abs(scale - 1) < 1e-9 && !tr.flipH && !tr.flipV;
        if (simple) {
            double ox = cx - sw / 2.0, oy = cy - sh / 2.0;
            int ix = (int) Math.round(ox), iy = (int) Math.round(oy);
            // The blit is only exact when the top-left lands on a whole pixel; otherwise the
            // sampling path is used.
            if (Math.abs(ox - ix) < 1e-6 && Math.abs(oy - iy) < 1e-6) {
                int x0 = Math.max(0, ix), y0 = Math.max(0, iy);
                int x1 = Math.min(w, ix + sw), y1 = Math.min(h, iy + sh);
                if (x0 >= x1 || y0 >= y1) return;
                Parallel.rows(y1 - y0, r -> {
                    int y = y0 + r;
                    // Adding x gives source column x - ix in row y - iy.
                    int so = (y - iy) * sw - ix;
                    int dofs = y * w;
                    for (int x = x0; x < x1; x++) {
                        int s = srcF.argb[so + x];
                        dst.argb[dofs + x] = blend(dst.argb[dofs + x], s, opacity, mode);
                    }
                });
                return;
            }
        }

        // General path: inverse-map the destination bounding box.
        double cos = Math.cos(rot), sin = Math.sin(rot);
        double fx = tr.flipH ? -1 : 1, fy = tr.flipV ? -1 : 1;
        double hw = sw / 2.0 * scale, hh = sh / 2.0 * scale;
        // Half-extents of the rotated, scaled rectangle's bounding box. The extra pixel on each
        // side covers sampling at the edges.
        double ex = Math.abs(cos) * hw + Math.abs(sin) * hh;
        double ey = Math.abs(sin) * hw + Math.abs(cos) * hh;
        int x0 = Math.max(0, (int) Math.floor(cx - ex - 1));
        int x1 = Math.min(w, (int) Math.ceil(cx + ex + 1));
        int y0 = Math.max(0, (int) Math.floor(cy - ey - 1));
        int y1 = Math.min(h, (int) Math.ceil(cy + ey + 1));
        if (x0 >= x1 || y0 >= y1) return;
        double inv = 1.0 / scale;
        Parallel.rows(y1 - y0, r -> {
            int y = y0 + r;
            // Destination pixel centres are mapped back through the inverse rotation, scale and
            // flip into source coordinates.
            double dy = (y + 0.5) - cy;
            for (int x = x0; x < x1; x++) {
                double dx = (x + 0.5) - cx;
                double sx = (cos * dx + sin * dy) * inv * fx + sw / 2.0;
                double sy = (-sin * dx + cos * dy) * inv * fy + sh / 2.0;
                // One pixel outside the source is still sampled so edges can filter, and anything
                // further out is skipped.
                if (sx < -1 || sy < -1 || sx > sw + 1 || sy > sh + 1) continue;
                int s = srcF.sample(sx, sy);
                // Fully transparent samples are skipped.
                if (s >>> 24 == 0) continue;
                dst.argb[y * w + x] = blend(dst.argb[y * w + x], s, opacity, mode);
            }
        });
    }

    /** Composite a finished full-frame layer onto the canvas with the given blend mode. */
    static void composite(Frame dst, Frame layer, BlendMode mode) {
        Parallel.rows(dst.height, y -> {
            // The layer is indexed with dst.width, so it must be the same size as dst. Opacity is
            // 1 because the layer already carries it.
            int o = y * dst.width;
            for (int x = 0; x < dst.width; x++) {
                dst.argb[o + x] = blend(dst.argb[o + x], layer.argb[o + x], 1.0, mode);
            }
        });
    }

    static int blend(int dst, int src, double opacity, BlendMode mode) {
        // A null mode behaves as NORMAL.
        if (mode == BlendMode.NORMAL || mode == null) return ColorUtil.over(dst, src, opacity);
        int dr = (dst >> 16) & 0xFF, dg = (dst >> 8) & 0xFF, db = dst & 0xFF;
        int sr = (src >> 16) & 0xFF, sg = (src >> 8) & 0xFF, sb = src & 0xFF;
        int r, g, b;
        switch (mode) {
            case ADD -> { r = Math.min(255, dr + sr); g = Math.min(255, dg + sg); b = Math.min(255, db + sb); }
            case MULTIPLY -> { r = dr * sr / 255; g = dg * sg / 255; b = db * sb / 255; }
            case SCREEN -> { r = 255 - (255 - dr) * (255 - sr) / 255; g = 255 - (255 - dg) * (255 - sg) / 255; b = 255 - (255 - db) * (255 - sb) / 255; }
            case OVERLAY -> { r = overlay(dr, sr); g = overlay(dg, sg); b = overlay(db, sb); }
            default -> { r = sr; g = sg; b = sb; }
        }
        // Non-normal modes mix only RGB. They keep the source alpha, then go over dst with the
        // opacity. Multiply of 200 and 128 gives 100.
        int mixed = (src & 0xFF000000) | (r << 16) | (g << 8) | b;
        return ColorUtil.over(dst, mixed, opacity);
    }

    /**
     * A dark base (below 128) multiplies and a light base screens.
     */
    private static int overlay(int d, int s) { return d < 128 ? (2 * d * s) / 255 : 255 - (2 * (255 - d) * (255 - s)) / 255; }
}
