package dev.zenrerex.mc.media;

import dev.zenrerex.core.camera.CameraMode;
import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.camera.CameraSolver;
import dev.zenrerex.core.camera.CameraState;
import dev.zenrerex.core.effects.FilterEffects;
import dev.zenrerex.core.effects.Lut3D;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.media.VideoDecoder;
import dev.zenrerex.core.media.VideoFrameService;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.render.FrameSources;
import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.replay.ReplayFormat;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.replay.RenderOptions;
import dev.zenrerex.mc.replay.ReplayScene;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/**
 * The Minecraft implementation of {@link FrameSources}: plugs video decode, image load and replay
 * rendering into the renderer.
 *
 * Two flavours share this class:
 *  - {@link #preview} — interactive: frames come from caches and arrive asynchronously on a
 *    later repaint, and the live camera applies;
 *  - {@link #export} — batch: frames are produced synchronously, and the camera is the
 *    project's, verbatim.
 */
public final class McFrameSources implements FrameSources {
    private final ZenreRex mc = ZenreRex.get();
    private final boolean export;
    private final VideoFrameService videos;
    private final Runnable invalidate;
    private volatile boolean stale;
    private volatile boolean playing;

    private McFrameSources(boolean export, VideoFrameService videos, Runnable invalidate) {
        this.export = export;
        this.videos = videos;
        this.invalidate = invalidate;
    }

    public static McFrameSources preview(Runnable invalidate) {
        return new McFrameSources(false, ZenreRex.get().previewVideos(), invalidate);
    }

    public static McFrameSources export() {
        ZenreRex m = ZenreRex.get();
        VideoFrameService v = m.ffmpeg() == null ? null
                : new VideoFrameService(m.ffmpeg(), 8, 256 * 1024 * 1024, 2);
        return new McFrameSources(true, v, () -> {});
    }

    /** Preview playback prefers the small proxy files; export always decodes the original. */
    public static volatile boolean useProxies = true;

    /** The editor flips this as playback starts/stops: it changes what the video queue decodes. */
    public void setPlaying(boolean p) {
        this.playing = p;
    }

    public void close() {
        if (export && videos != null) videos.close();
    }

    @Override
    public boolean consumeStale() {
        // Reading resets the flag. It reports whether any frame returned since the last call was a
        // placeholder still waiting on a load.
        boolean s = stale;
        stale = false;
        return s;
    }

    @Override
    public Frame video(MediaItem m, double sourceSeconds, int boxW, int boxH, boolean blocking) {
        // The preview takes the current service each time: locateFFmpeg closes and replaces it.
        VideoFrameService videos = export ? this.videos : mc.previewVideos();
        if (videos == null) return null;
        // Each dimension is clamped to at least 2, so missing or zero media sizes still give a
        // usable fit.
        int[] sz = VideoDecoder.fitSize(Math.max(2, m.info.width), Math.max(2, m.info.height), boxW, boxH);
        double dur = Time.toSeconds(m.info.duration);
        if (export) {
            try {
                return videos.get(m.file(), m.info.fps, dur, sz[0], sz[1], sourceSeconds);
            } catch (Exception e) {
                // Never write a farm of black frames into someone's export.
                throw new RuntimeException("Video decode failed for " + m.name + ": " + e.getMessage(), e);
            }
        }
        Path file = m.file();
        // The proxy is used only if its file currently exists; otherwise the original is decoded.
        if (useProxies && m.proxyPath != null && Files.isRegularFile(Path.of(m.proxyPath))) {
            file = Path.of(m.proxyPath);
        }
        Frame exact = videos.cachedExact(file, m.info.fps, dur, sz[0], sz[1], sourceSeconds);
        // Cached hit: while playing, still queue a request (no callback) so decoding keeps ahead.
        if (exact != null) {
            if (playing) videos.request(file, m.info.fps, dur, sz[0], sz[1], sourceSeconds, 12, null);
            return exact;
        }
        stale = true;
        // Not cached: queue the decode; the invalidate callback repaints once it lands.
        return videos.request(file, m.info.fps, dur, sz[0], sz[1], sourceSeconds,
                playing ? 12 : 2, invalidate);
    }

    @Override
    public Frame image(MediaItem m, boolean blocking) {
        if (mc.images() == null) return null;
        if (export) {
            try {
                return mc.images().load(m.file());
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        Frame f = mc.images().cachedOrNull(m.file());
        if (f != null) return f;
        stale = true;
        // putIfAbsent starts at most one background load per path. Removing the entry in finally
        // lets a failed load be retried on a later repaint.
        if (loadingImages.putIfAbsent(m.path, true) == null) {
            CompletableFuture.runAsync(() -> {
                try {
                    mc.images().load(m.file());
                } catch (Exception e) {
                    Log.warn("Image load failed: {}", e.getMessage());
                } finally {
                    loadingImages.remove(m.path);
                    // The repaint runs on failure too, so a waiting preview does not stall.
                    invalidate.run();
                }
            }, mc.io());
        }
        return null;
    }

    /** Solve the clip's camera rig against the replay's entity poses and recorded camera. */
    public static CameraState camera(Clip clip, ReplayData data, long local, double tick) {
        CameraRig rig = clip.camera != null ? clip.camera : new CameraRig();
        return CameraSolver.solve(rig, local, tick, new CameraSolver.Scene() {
            @Override
            public double[] entityPose(int id, double t) {
                return ReplayScene.poseOf(data, id, t);
            }

            @Override
            public CameraState recordedCamera(double t) {
                // Recorded samples carry only x, y, z, yaw and pitch, so the field of view is
                // fixed at 70.
                double[] c = data.camera.at(t, true);
                if (c == null) return null;
                CameraState s = new CameraState();
                s.x = c[0];
                s.y = c[1];
                s.z = c[2];
                s.yaw = c[3];
                s.pitch = c[4];
                s.fov = 70;
                return s;
            }
        });
    }

    private final Map<String, Lut3D> luts = new ConcurrentHashMap<>();

    // Latest replay frame and its key per clip, shown until a newer render lands.
    private final Map<String, Frame> lastReplay = new ConcurrentHashMap<>();
    private final Map<String, String> lastReplayKey = new ConcurrentHashMap<>();
    private final Map<String, String> failedReplayKey = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Frame>> pendingReplay =
            new ConcurrentHashMap<>();

    @Override
    public Frame replay(Clip clip, MediaItem m, long sourceTime, long localTime, int w, int h, boolean blocking) {
        Path file = m.file();
        // Source time converts to the recording's tick, clamped to the data's length below.
        double tick = Math.max(0, ReplayFormat.ticks(sourceTime));
        ReplayData data;
        if (export) {
            try {
                data = mc.scenes().loadBlocking(file, mc.io());
            } catch (Exception e) {
                throw new RuntimeException("Replay unreadable: " + e.getMessage(), e);
            }
        } else {
            // Parse only in the background so the render thread never stalls; stay stale while
            // loading, unless loading failed.
            data = mc.scenes().dataIfReady(file, mc.io());
            if (data == null) {
                // The result is marked stale only while loading is still pending. After a load
                // error, null is returned without marking it stale.
                if (mc.scenes().error(file) == null) stale = true;
                return null;
            }
        }
        tick = Math.min(tick, data.meta.durationTicks);

        CameraState live = export ? null : LiveCamera.get(clip.id);
        CameraState cam = live != null ? live : camera(clip, data, localTime, tick);

        RenderOptions opts = new RenderOptions();
        opts.hidePlayer = clip.camera != null && clip.camera.hidePlayer;
        // First person renders from inside the target entity; Original (or no rig) clears it.
        if (clip.camera == null || clip.camera.mode == CameraMode.ORIGINAL) {
            opts.insideEntity = -1;
        } else if (clip.camera.mode == CameraMode.FIRST_PERSON) {
            opts.insideEntity = clip.camera.targetEntity;
        }
        // Depth is read back only when depth of field applies, since the blur needs it.
        opts.readDepth = cam.dof > 0.001;
        opts.complete = export;
        opts.particles = true;
        if (export) {
            try {
                Frame f = mc.renderService().renderBlocking(file, cam, tick, w, h, opts);
                if (f == null) throw new RuntimeException("Replay render returned nothing");
                // The blur scales with output height: at h = 2160 the factor is 2.0, at h = 720 it
                // is about 0.67.
                return cam.dof > 0.001 ? FilterEffects.depthOfField(
                        f, cam.focus, cam.dof, h / 1080.0) : f;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("Replay render failed: " + e.getMessage(), e);
            }
        }
        // Playback/live edits: coalesce to one in-flight render per clip, show the previous
        // frame until the new one lands (invalidate triggers the repaint).
        // Whether a world is loaded is part of the key, as renders fail without one.
        String key = String.format("%.4f|%d|%d|%.3f|%.3f|%.3f|%.2f|%.2f|%.2f|%.1f|%b|%.2f|%.2f|%b",
                tick, w, h, cam.x, cam.y, cam.z, cam.yaw, cam.pitch, cam.roll, cam.fov,
                opts.hidePlayer, cam.dof, cam.focus, class_310.method_1551().field_1687 != null);
        Frame last = lastReplay.get(clip.id);
        // A frame also counts as fresh only once the scene has finished loading, so frames
        // rendered from a partial scene are redone.
        boolean fresh = key.equals(lastReplayKey.get(clip.id))
                && mc.renderService().sceneComplete(file);
        if (last != null && fresh) return last;
        // A render that failed for this key is not resubmitted; the last frame stays until the
        // frame asked for changes.
        if (key.equals(failedReplayKey.get(clip.id))) return last;
        stale = true;
        // At most one render is in flight per clip. Requests made meanwhile get the last frame,
        // and the completion's repaint asks again.
        if (!pendingReplay.containsKey(clip.id)) {
            CompletableFuture<Frame> f =
                    mc.renderService().submit(file, cam, tick, w, h, opts);
            pendingReplay.put(clip.id, f);
            f.whenComplete((fr, err) -> {
                // The pending entry is cleared before the repaint fires, so the next request can
                // submit a new render.
                pendingReplay.remove(clip.id);
                if (err != null) {
                    Log.warn("Replay preview render failed: {}", err.getMessage());
                    failedReplayKey.put(clip.id, key);
                }
                if (fr != null) {
                    // Depth of field is applied here just as on export.
                    Frame out = cam.dof > 0.001 ? FilterEffects
                            .depthOfField(fr, cam.focus, cam.dof, h / 1080.0) : fr;
                    lastReplay.put(clip.id, out);
                    // The stored key is the one this render was submitted with, so it matches the
                    // camera actually drawn.
                    lastReplayKey.put(clip.id, key);
                    failedReplayKey.remove(clip.id);
                }
                invalidate.run();
            });
        }
        return last; // the previous frame (null before the first one)
    }

    @Override
    public Lut3D lut(String path) {
        // When parsing fails, null is returned and nothing is stored, so the LUT is parsed again
        // on the next call.
        return luts.computeIfAbsent(path, p -> {
            try {
                return Lut3D.parseCube(Path.of(p));
            } catch (Exception e) {
                Log.warn("LUT {} unusable: {}", p, e.getMessage());
                return null;
            }
        });
    }

    /**
     * Keyed by the media item's path. An entry exists only while that image is loading.
     */
    private final Map<String, Boolean> loadingImages = new ConcurrentHashMap<>();
}
