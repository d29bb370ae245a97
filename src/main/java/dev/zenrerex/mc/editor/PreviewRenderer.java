package dev.zenrerex.mc.editor;

import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.ProjectIO;
import dev.zenrerex.core.render.Compositor;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.media.FrameTexture;
import dev.zenrerex.mc.media.McFrameSources;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renders the project on a background thread and uploads the newest frame to the GL frame
 * texture on the render thread. Rendering is asynchronous and fault tolerant: the editor keeps
 * its current frame while a new one is being composited.
 *
 * <p>It also implements the preview quality tiers; the performance tier additionally limits how
 * often new frames are rendered during playback. Export always uses full resolution regardless
 * of the selected preview quality.
 */
public final class PreviewRenderer implements AutoCloseable {
    /**
     * The divisor divides both canvas dimensions. PERFORMANCE is also throttled during playback.
     */
    public enum Quality {
        FULL("Full", 1), HALF("Half", 2), QUARTER("Quarter", 4), PERFORMANCE("Performance", 6);
        public final String label;
        public final int divisor;

        Quality(String l, int d) {
            label = l;
            divisor = d;
        }
    }

    private final EditorState state;
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ZenreRex-Preview");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);   // never starve the render thread
        return t;
    });
    private final Compositor compositor = new Compositor();
    private final McFrameSources sources;
    private final FrameTexture texture = new FrameTexture("preview");
    /**
     * At most one render is in flight; update starts no new work while it is set.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean invalid = true;
    private volatile Frame ready;             // newest frame waiting for upload
    private volatile Frame lastShown;
    private long renderedRevision = -1;
    private long renderedTime = -1;
    private int renderedW;
    private int renderedH;
    private Project snapshot;
    private long snapshotRevision = -1;
    private long lastRenderNanos;
    public volatile double lastRenderMs;

    public Quality quality = Quality.HALF;

    PreviewRenderer(EditorState state) {
        this.state = state;
        // The sources mark the preview invalid when an asset finishes loading, so it is redrawn.
        this.sources = McFrameSources.preview(() -> invalid = true);
        try {
            // A missing or unknown config value leaves the quality at HALF.
            quality = Quality.valueOf(ZenreRex.get().config.previewQuality);
        } catch (Exception ignored) {
        }
    }

    public FrameTexture texture() {
        return texture;
    }

    public Frame lastFrame() {
        return lastShown;
    }

    /** Force a re-render. */
    public void invalidate() {
        invalid = true;
    }

    /** Target canvas size for the current preview quality. */
    public int[] canvasSize(Project p) {
        int w = p.settings.width;
        int h = p.settings.height;
        int div = quality.divisor;
        // FULL 3840x2160 steps the divisor to 2, giving 1920x1080. HALF 1920x1080 gives 960x540.
        // Sizes are rounded down to even and floored at 16.
        while (w / div > 1920) { // Cap the preview width at 1920 pixels
            div++;
        }
        return new int[]{Math.max(16, (w / div) & ~1), Math.max(16, (h / div) & ~1)};
    }

    /** Call from the render thread each frame: upload any finished frame, start new work. */
    public void update(boolean playing) {
        // A finished frame is uploaded even when no session is open.
        Frame f = ready;
        if (f != null) {
            ready = null;
            texture.upload(f);
            lastShown = f;
        }
        EditorSession s = state.session();
        if (s == null) {
            return;
        }
        Project p = s.project();
        int[] size = canvasSize(p);
        long t = s.playhead();
        boolean changed = invalid || s.revision() != renderedRevision || t != renderedTime
                || size[0] != renderedW || size[1] != renderedH;
        // While busy, the rendered* fields stay stale, so the change is picked up again on a later
        // frame.
        if (!changed || busy.get()) {
            return;
        }
        // Throttle: in performance mode space renders out while playing
        if (quality == Quality.PERFORMANCE && playing
                && System.nanoTime() - lastRenderNanos < 66_000_000L) {
            return;
        }
        // Snapshot the project so the background thread never races UI edits
        if (s.revision() != snapshotRevision || snapshot == null) {
            snapshot = ProjectIO.deepCopy(p);
            snapshotRevision = s.revision();
        }
        final Project snap = snapshot;
        // Cleared before submitting, so invalidations arriving mid-render trigger another render.
        invalid = false;
        renderedRevision = s.revision();
        renderedTime = t;
        renderedW = size[0];
        renderedH = size[1];
        sources.setPlaying(playing);
        busy.set(true);
        lastRenderNanos = System.nanoTime();
        exec.submit(() -> {
            long t0 = System.nanoTime();
            try {
                Compositor.Result r = compositor.render(snap, t, size[0], size[1], sources, false);
                ready = r.frame();
                if (!r.complete()) {
                    // Some assets were not ready yet—retry shortly as they finish decoding
                    invalid = true;
                }
            } catch (Throwable e) {
                Log.error("Preview render failed", e);
            } finally {
                // Runs on failure too; without it busy would stay set and the preview would never
                // render again.
                lastRenderMs = (System.nanoTime() - t0) / 1e6;
                busy.set(false);
            }
        });
    }

    @Override
    public void close() {
        // shutdownNow interrupts a render in progress.
        exec.shutdownNow();
        texture.close();
    }
}
