/*
 * Queues replay frame renders from any thread and runs them on the render thread. submit adds a
 * Job with its future, and renderBlocking waits on that future while raising the per-frame budget.
 * processQueue drains jobs within that budget. For each job it loads the scene through
 * mc.scenes(), draws it into a pooled off-screen framebuffer and reads colour, plus optional
 * linearised depth, into a Frame. After any job is handled it rebinds the main framebuffer. clear
 * releases every pooled framebuffer.
 */
package dev.zenrerex.mc.replay;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.zenrerex.core.camera.CameraState;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.ZenreRex;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

public final class ReplayRenderService {
    private final ZenreRex mc;

    public record Job(Path file, CameraState cam, double tick, int w, int h, RenderOptions opts,
                      CompletableFuture<Frame> out) {}
    /**
     * Filled from any thread; jobs are taken only in processQueue.
     */
    private final ConcurrentLinkedQueue<Job> queue = new ConcurrentLinkedQueue<>();
    /** Number of blocking callers waiting; while non-zero the per-frame budget is raised. */
    private final AtomicInteger blockingWaiters = new AtomicInteger();
    // LRU cache of framebuffers keyed by size, capped at four entries.
    private final LinkedHashMap<Long, class_6367> fbos =
        new LinkedHashMap<>(4, 0.75f, true);

    public ReplayRenderService(ZenreRex mc) { this.mc = mc; }

    /**
     * The future may complete with null when the scene is still loading; the job is not retried.
     */
    public CompletableFuture<Frame> submit(Path file, CameraState cam, double tick, int w, int h, RenderOptions opts) {
        var fut = new CompletableFuture<Frame>();
        queue.add(new Job(file, cam, tick, w, h, opts, fut));
        return fut;
    }

    /** Blocking wrapper; must not be called on the render thread. */
    public Frame renderBlocking(Path file, CameraState cam, double tick, int w, int h, RenderOptions opts) throws Exception {
        // Only processQueue on the render thread completes these futures, so waiting there would
        // never finish.
        if (class_310.method_1551().method_18854()) throw new IllegalStateException("renderBlocking on render thread");
        blockingWaiters.incrementAndGet();
        try {
            // Throws TimeoutException after 120 seconds.
            return submit(file, cam, tick, w, h, opts).get(120, TimeUnit.SECONDS);
        } finally {
            blockingWaiters.decrementAndGet();
        }
    }

    public int pending() { return queue.size(); }

    /** Runs queued jobs on the render thread within a per-frame time budget; jobs fail
     *  while no world is loaded. */
    public void processQueue() {
        if (queue.isEmpty()) return; // cheap path when nothing is queued
        var client = class_310.method_1551();
        boolean worldReady = client.field_1687 != null;
        // 45 ms per frame while a blocking caller waits, 8 ms otherwise.
        long budgetNs = blockingWaiters.get() > 0 ? 45_000_000L : 8_000_000L;
        long deadline = System.nanoTime() + budgetNs;
        boolean rendered = false;
        try {
        // The deadline is checked before each job, so a single job can run past the budget.
        while (!queue.isEmpty() && System.nanoTime() < deadline) {
            var job = queue.poll();
            if (job == null) return;
            if (job.out.isDone()) continue; // already completed or cancelled
            // Set even for jobs that fail without rendering, so the main framebuffer is rebound
            // whenever any job was handled.
            rendered = true;
            try {
                if (!worldReady) {
                    job.out.completeExceptionally(new IllegalStateException(
                        "Join a world to render replays"));
                    continue;
                }
                var scene = mc.scenes().scene(job.file, mc.io(), job.opts.complete);
                if (scene == null) {
                    var err = mc.scenes().error(job.file);
                    if (err != null) job.out.completeExceptionally(new IllegalStateException(err));
                    else job.out.complete(null); // still loading
                    continue;
                }
                var fb = renderToFbo(scene, job.cam, job.tick, job.w, job.h, job.opts);
                // A non-positive far is passed as 0, letting readback derive the far plane from
                // the scene radius.
                var frame = readback(fb, job.w, job.h, job.opts.readDepth,
                    job.opts.far > 0 ? job.opts.far : 0, scene);
                job.out.complete(frame);
            } catch (Throwable t) {
                Log.error("Replay render failed", t);
                job.out.completeExceptionally(t);
            }
        }
        } finally {
            if (rendered) client.method_1522().method_1235(true); // restore the main framebuffer
        }
    }

    /** Whether @p file's scene is loaded with no meshes pending. */
    public boolean sceneComplete(Path file) {
        var scene = mc.scenes().scene(file, mc.io(), false);
        return scene != null && scene.pendingMeshes() == 0;
    }

    public class_276 renderToFbo(ReplayScene scene, CameraState cam, double tick,
                                 int w, int h, RenderOptions opts) {
        var fb = fbo(w, h);
        var sky = scene.skyColor(tick);
        // Clears to the scene's sky colour at this tick.
        fb.method_1236(sky[0], sky[1], sky[2], 1f);
        fb.method_1230(class_310.field_1703);
        fb.method_1235(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Face culling is on only during the scene draw and is turned off again right after.
        RenderSystem.enableCull();
        scene.render(cam, tick, w, h, opts);
        RenderSystem.disableCull();
        return fb;
    }

    private class_6367 fbo(int w, int h) {
        // Width occupies the high 32 bits and height the low bits: 1920×1080 becomes (1920 << 32)
        // | 1080.
        long key = ((long) w << 32) | h;
        var fb = fbos.get(key);
        if (fb == null) {
            fb = new class_6367(w, h, true, class_310.field_1703);
            fbos.put(key, fb);
            // Evict the least recently used framebuffers beyond four.
            while (fbos.size() > 4) {
                Iterator<Map.Entry<Long, class_6367>> eldest = fbos.entrySet().iterator();
                // Evicted framebuffers are destroyed through method_1238 before their entries are
                // removed.
                eldest.next().getValue().method_1238();
                eldest.remove();
            }
        }
        return fb;
    }

    private static Frame readback(class_276 fb, int w, int h, boolean withDepth, double farOverride,
                                  ReplayScene scene) {
        GlStateManager._glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, fb.field_1476);
        // Pixels are 4-byte ints, so an alignment of 4 keeps rows tightly packed.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        // Off-heap buffer, freed in the finally block even if the read throws.
        IntBuffer pixels = MemoryUtil.memAllocInt(w * h);
        Frame frame = new Frame(w, h);
        try {
            // BGRA with UNSIGNED_INT_8_8_8_8_REV reads packed ARGB ints.
            GL11.glReadPixels(0, 0, w, h, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
            // GL origin is bottom-left.
            for (int y = 0; y < h; y++) {
                int srcY = h - 1 - y;
                int src = srcY * w, dst = y * w;
                // Rows are flipped vertically and alpha is forced opaque.
                for (int x = 0; x < w; x++) frame.argb[dst + x] = pixels.get(src + x) | 0xFF000000;
            }
        } finally {
            MemoryUtil.memFree(pixels);
        }
        if (withDepth) {
            FloatBuffer depth = MemoryUtil.memAllocFloat(w * h);
            try {
                GL11.glReadPixels(0, 0, w, h, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
                float near = 0.05f;
                // Default far is the radius + 48, clamped to [64, 512], then scaled by 1.5: radius
                // 200 gives 372. An override is scaled by 1.5 as well.
                float far = (float) (farOverride > 0 ? farOverride : Math.max(64, Math.min(512, scene.data.meta.radius + 48))) * 1.5f;
                frame.depth = new float[w * h];
                for (int y = 0; y < h; y++) {
                    int srcY = h - 1 - y;
                    for (int x = 0; x < w; x++) {
                        float z = depth.get(srcY * w + x);
                        float ndc = z * 2f - 1f;
                        // Linearises perspective depth: buffer value 0 gives near and 1 gives far.
                        frame.depth[y * w + x] = (2f * near * far) / (far + near - ndc * (far - near));
                    }
                }
            } finally {
                MemoryUtil.memFree(depth);
            }
        }
        return frame;
    }

    public void clear() {
        // Destroys every pooled framebuffer; later renders allocate fresh ones.
        for (var fb : fbos.values()) fb.method_1238();
        fbos.clear();
    }
}
