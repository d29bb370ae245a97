package dev.zenrerex.mc.media;

import dev.zenrerex.core.media.FFmpeg;
import dev.zenrerex.core.media.MediaException;
import dev.zenrerex.core.media.MediaProbe;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.MediaKind;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.replay.ReplayFormat;
import dev.zenrerex.core.replay.ReplayMeta;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.core.util.Hashing;
import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.ui.Toasts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.class_310;

/** Imports, probes, verifies and relinks media. All potentially slow probing runs on the
 * IO pool; results are marshalled to the render thread before touching the project. */
public final class MediaManager {
    private MediaManager() {}

    /** Probes one file synchronously (call off the render thread). */
    public static MediaItem probe(Path file) throws MediaException {
        ZenreRex mc = ZenreRex.get();
        String ext = MediaProbe.extension(file);
        MediaItem m = new MediaItem();
        m.id = UUID.randomUUID().toString();
        m.name = file.getFileName().toString();
        m.path = file.toAbsolutePath().toString();
        if (ext.equals("mcreplay")) {
            ReplayMeta meta;
            try {
                meta = ReplayData.readMeta(file);
            } catch (Exception e) {
                throw new MediaException("Not a valid ZenreRex replay: " + e.getMessage());
            }
            m.kind = MediaKind.REPLAY;
            // One tick is 35280000 time units; a replay lasts at least one tick.
            m.info.duration = Math.max(ReplayFormat.TICK, meta.durationTicks * ReplayFormat.TICK);
            m.info.hasVideo = true;
            // Replay dimensions and frame rate are fixed values. They are not read from the replay
            // metadata.
            m.info.width = 1920;
            m.info.height = 1080;
            m.info.fps = 20.0;
            m.info.container = "mcreplay";
            // If the size can't be read, fileSize keeps its default and the import still succeeds.
            try { m.info.fileSize = Files.size(file); } catch (Exception ignored) {}
        } else {
            MediaProbe.Probed p = MediaProbe.probe(mc.ffmpeg(), file);
            m.kind = p.kind();
            m.info = p.info();
        }
        m.status = MediaItem.Status.OK;
        return m;
    }

    /** Imports files asynchronously into the project, prepares thumbnails/waveforms, and
     * chains on a replay's recorded video file. Shows a toast for each failed file. */
    public static void importFiles(EditorSession session, List<Path> files, Consumer<MediaItem> onAdded) {
        ZenreRex mc = ZenreRex.get();
        for (Path f : files) {
            // Each file is probed on its own, so one failure doesn't stop the rest. Items are
            // added in the order the probes finish, not in list order.
            CompletableFuture
                    .supplyAsync(() -> {
                        // Supplier can't throw checked exceptions, so the probe error is wrapped.
                        // Its message is kept for the toast.
                        try { return probe(f); } catch (MediaException e) { throw new RuntimeException(e.getMessage(), e); }
                    }, mc.io())
                    .whenComplete((m, err) -> class_310.method_1551().execute(() -> {
                        if (err != null) {
                            // supplyAsync delivers failures wrapped in a CompletionException.
                            // Unwrapping shows the probe's own message.
                            Throwable c = err.getCause() != null ? err.getCause() : err;
                            Toasts.error("Could not import " + f.getFileName(), c.getMessage());
                            return;
                        }
                        session.edit("Import " + m.name, () -> session.project().media.add(m));
                        prepare(m);
                        if (onAdded != null) onAdded.accept(m);
                        // Also import the replay's recorded video if it exists and isn't in the project yet.
                        if (m.kind == MediaKind.REPLAY) {
                            try {
                                // The replay metadata is read again here. Any failure only skips
                                // the companion video, and the replay stays imported.
                                ReplayMeta meta = ReplayData.readMeta(m.file());
                                if (meta.videoFile != null) {
                                    Path v = m.file().resolveSibling(meta.videoFile);
                                    // Duplicates are detected by comparing absolute path strings,
                                    // the same form probe stores; a file of this same import is
                                    // left to its own probe.
                                    boolean have = session.project().media.stream()
                                            .anyMatch(x -> x.path.equals(v.toAbsolutePath().toString()))
                                            || files.stream().anyMatch(x -> x.toAbsolutePath()
                                                    .equals(v.toAbsolutePath()));
                                    // This recursion is asynchronous and passes on the same
                                    // onAdded callback.
                                    if (Files.isRegularFile(v) && !have) importFiles(session, List.of(v), onAdded);
                                }
                            } catch (Exception ignored) {}
                        }
                    }));
        }
    }

    /** Kicks off thumbnail / waveform / replay-scene generation for a new item. */
    public static void prepare(MediaItem m) {
        ZenreRex mc = ZenreRex.get();
        // Items that aren't usable, such as missing files, get no thumbnails, waveforms or scenes.
        if (!m.usable()) return;
        switch (m.kind) {
            case VIDEO -> {
                if (mc.thumbs() != null) {
                    mc.thumbs().poster(m.file(), m.kind, m.info);
                    mc.thumbs().filmstrip(m.file(), m.info);
                }
                // Waveforms are only requested for video that carries an audio stream.
                if (m.info.hasAudio && mc.audio() != null) mc.audio().request(m.file(), null);
            }
            case IMAGE -> { if (mc.thumbs() != null) mc.thumbs().poster(m.file(), m.kind, m.info); }
            case AUDIO -> { if (mc.audio() != null) mc.audio().request(m.file(), null); }
            case REPLAY -> mc.scenes().load(m.file(), mc.io());
        }
    }

    /** Re-checks every media file's existence. */
    public static void verify(Project p) {
        for (MediaItem m : p.media) {
            if (!m.exists()) {
                m.status = MediaItem.Status.MISSING;
                m.error = "File not found: " + m.path;
            } else {
                m.status = MediaItem.Status.OK;
                m.error = null;
                // This runs on every verify call for every present item, not only for ones that
                // were missing.
                prepare(m);   // ensure bookkeeping (thumbnails) exists
            }
        }
    }

    /** Points a missing media item at a new file, re-probing it. */
    public static void relink(EditorSession session, MediaItem target, Path file) {
        ZenreRex mc = ZenreRex.get();
        CompletableFuture
                .supplyAsync(() -> {
                    try { return probe(file); } catch (MediaException e) { throw new RuntimeException(e.getMessage(), e); }
                }, mc.io())
                .whenComplete((m, err) -> class_310.method_1551().execute(() -> {
                    if (err != null) {
                        Throwable c = err.getCause() != null ? err.getCause() : err;
                        Toasts.error("Relink failed", c.getMessage());
                        return;
                    }
                    // Kinds must match, with one exception: a video item may be relinked to an
                    // audio-only file.
                    if (m.kind != target.kind && !(target.kind == MediaKind.VIDEO && m.kind == MediaKind.AUDIO)) {
                        Toasts.error("Relink failed", "Expected a " + target.kind.name().toLowerCase() + " file");
                        return;
                    }
                    // The item is looked up again by id because it may have been removed while
                    // probing. In that case the relink is silently dropped.
                    MediaItem live = session.project().media(target.id);
                    if (live == null) return;
                    session.edit("Relink " + live.name, () -> {
                        // Only path, info, status and error change. The id, name and kind stay as
                        // they were.
                        live.path = m.path;
                        live.info = m.info;
                        live.status = MediaItem.Status.OK;
                        live.error = null;
                    });
                    // This runs after the edit, so eviction and prepare both use the file the item
                    // now points at.
                    evictCaches(live);
                    prepare(live);
                    Toasts.show("Media relinked", live.name);
                }));
    }

    /** Drops decoders/caches for a media item (path changed or it was deleted). */
    public static void evictCaches(MediaItem m) {
        ZenreRex mc = ZenreRex.get();
        if (mc.previewVideos() != null) mc.previewVideos().evict(m.file());
        if (mc.images() != null) mc.images().evict(m.file());
        if (mc.audio() != null) mc.audio().evict(m.file());
        if (mc.thumbs() != null) mc.thumbs().evict(m.file());
        if (m.kind == MediaKind.REPLAY) mc.scenes().evict(m.file());
    }

    /** Extracts a video's audio to WAV and imports it as a separate audio item. */
    public static void extractAudio(EditorSession session, MediaItem video) {
        ZenreRex mc = ZenreRex.get();
        // A missing ffmpeg is reported with the same "no audio track" message.
        if (mc.ffmpeg() == null || !video.info.hasAudio) {
            Toasts.error("Extract audio", "This clip has no audio track");
            return;
        }
        // The name comes from the item name without its extension. Two clips with the same base
        // name share one output, and -y overwrites it.
        Path out = mc.root.resolve("extracted").resolve(stripExt(video.name) + "_audio.wav");
        CompletableFuture
                .runAsync(() -> {
                    try {
                        Files.createDirectories(out.getParent());
                        FFmpeg.Result r = FFmpeg.run(mc.ffmpeg().cmd(
                                "-v", "error", "-y", "-i", video.path, "-vn", "-acodec", "pcm_s16le", out.toString()),
                                600000L);
                        // A non-zero exit fails the future with ffmpeg's stderr as the message.
                        if (r.exit() != 0) throw new RuntimeException(r.stderr().trim());
                    } catch (Exception e) { throw new RuntimeException(e.getMessage(), e); }
                }, mc.io())
                .whenComplete((v, err) -> class_310.method_1551().execute(() -> {
                    if (err != null) { Toasts.error("Extract audio failed",
                            (err.getCause() != null ? err.getCause() : err).getMessage()); return; }
                    // The WAV goes through the normal import path, so it is probed and added as
                    // its own item.
                    importFiles(session, List.of(out), null);
                }));
    }

    /** Creates a low-resolution editing proxy for a video in the background (reusing an
     * existing one) and records its path on the item. */
    public static void createProxy(EditorSession session, MediaItem m) {
        ZenreRex mc = ZenreRex.get();
        if (mc.ffmpeg() == null || m.kind != MediaKind.VIDEO) return;
        // The proxy file is keyed by Hashing.fileKey, so a proxy already on disk for this key is
        // reused. It is encoded under another name and moved in place only once ffmpeg succeeded,
        // so a failed or timed-out encode never leaves a partial file that counts as a proxy.
        Path out = mc.cacheDir.resolve("proxies").resolve(Hashing.fileKey(m.file()) + "_proxy.mp4");
        Path part = out.resolveSibling("part_" + out.getFileName());
        Toasts.show("Creating proxy", m.name);
        CompletableFuture
                .runAsync(() -> {
                    try {
                        Files.createDirectories(out.getParent());
                        // An existing proxy skips encoding but still records proxyPath below.
                        if (Files.isRegularFile(out)) return;
                        FFmpeg.Result r = FFmpeg.run(mc.ffmpeg().cmd(
                                "-v", "error", "-y", "-i", m.path, "-an",
                                "-vf", "scale=-2:'min(540,ih)'",
                                "-c:v", mc.ffmpeg().hasEncoder("libx264") ? "libx264" : "mpeg4",
                                "-preset", "veryfast", "-crf", "28", "-g", "10",
                                "-pix_fmt", "yuv420p", part.toString()), 3600000L);
                        if (r.exit() != 0) throw new RuntimeException(r.stderr().trim());
                        Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) { throw new RuntimeException(e.getMessage(), e); }
                }, mc.io())
                .whenComplete((v, err) -> class_310.method_1551().execute(() -> {
                    if (err != null) { Toasts.error("Proxy failed",
                            (err.getCause() != null ? err.getCause() : err).getMessage()); return; }
                    MediaItem live = session.project().media(m.id);
                    if (live != null) {
                        // The path is recorded on the live item, not on the possibly stale
                        // argument.
                        session.edit("Create proxy", () -> live.proxyPath = out.toString());
                        Toasts.show("Proxy ready", live.name);
                    }
                }));
    }

    private static String stripExt(String n) {
        // With i > 0, a leading-dot name like ".wav" is kept whole, while "clip.mp4" becomes
        // "clip".
        int i = n.lastIndexOf('.');
        return i > 0 ? n.substring(0, i) : n;
    }

    /** Human summary string for the media list. */
    public static String describe(MediaItem m) {
        StringBuilder sb = new StringBuilder();
        switch (m.kind) {
            case VIDEO -> sb.append(m.info.width).append('x').append(m.info.height)
                    .append("  ").append(String.format("%.2f fps", m.info.fps)).append("  ")
                    .append(m.info.videoCodec);
            case IMAGE -> sb.append(m.info.width).append('x').append(m.info.height);
            case AUDIO -> sb.append(m.info.sampleRate).append(" Hz  ")
                    .append(m.info.audioChannels).append(" ch  ").append(m.info.audioCodec);
            case REPLAY -> sb.append("Minecraft replay");
        }
        // Zero or unknown durations add no timecode.
        if (m.info.duration > 0) {
            sb.append("  ").append(Time.timecode(m.info.duration, 30));
        }
        if (m.kind == MediaKind.VIDEO && m.info.hasAudio) {
            sb.append("  + audio ").append(m.info.audioChannels).append("ch");
        }
        return sb.toString();
    }

    /** Logs a warning for each missing media item. */
    public static void logMissing(Project p) {
        for (MediaItem m : p.media) if (m.status == MediaItem.Status.MISSING) Log.warn("Missing media: {}", m.path);
    }
}
