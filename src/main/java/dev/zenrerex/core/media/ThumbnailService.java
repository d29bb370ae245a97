package dev.zenrerex.core.media;

import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.image.Resample;
import dev.zenrerex.core.project.MediaInfo;
import dev.zenrerex.core.project.MediaKind;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.util.Hashing;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Background thumbnail production: a poster fitting 160×90 per source and a
 * single-row filmstrip per video, generated on worker threads and cached on
 * disk. Callers receive futures; nothing here blocks the caller.
 */
public final class ThumbnailService implements AutoCloseable {

    public static final int THUMB_W = 160, THUMB_H = 90;
    public static final int STRIP_FRAMES = 12, STRIP_W = 96, STRIP_H = 54;

    private final FFmpeg ff;
    private final ImageLoader images;
    private final Path dir;
    private final ExecutorService exec;
    /**
     * Keyed by job type plus path, so a file's poster and strip are separate jobs. A repeat call
     * returns the same future, whatever its outcome, until evict removes it.
     */
    private final Map<String, CompletableFuture<Path>> jobs = new ConcurrentHashMap<>();

    public ThumbnailService(FFmpeg ff, ImageLoader images, Path cacheDir) {
        this.ff = ff;
        this.images = images;
        this.dir = cacheDir;
        // Two low-priority daemon workers; the pool never keeps the JVM alive.
        this.exec = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "ZenreRex-Thumbs"); t.setDaemon(true); t.setPriority(2); return t;
        });
    }

    /** Poster PNG: a video frame at 10 % in (at most 1 s), or the scaled image; null for audio. */
    public CompletableFuture<Path> poster(Path media, MediaKind kind, MediaInfo info) {
        String key = "poster:" + media;
        return jobs.computeIfAbsent(key, k -> CompletableFuture.supplyAsync(() -> {
            try {
                Files.createDirectories(dir);
                Path out = dir.resolve(Hashing.fileKey(media) + "_poster.png");
                // An existing PNG on disk is reused without regenerating it.
                if (Files.isRegularFile(out)) return out;
                if (kind == MediaKind.IMAGE) {
                    Frame f = images.decode(media);
                    int[] sz = VideoDecoder.fitSize(f.width, f.height, THUMB_W, THUMB_H);
                    writePng(Resample.resize(f, sz[0], sz[1]), out);
                    return out;
                }
                if (kind == MediaKind.VIDEO) {
                    // 10 % of the duration, capped at 1 s: a 4 s clip gives 0.4 s, a 60 s clip
                    // gives 1.0 s.
                    double at = Math.min(1.0, Time.toSeconds(info.duration) * 0.10);
                    // Dimensions are clamped to at least 2, so fitSize never receives zero from an
                    // unprobed size.
                    int[] sz = VideoDecoder.fitSize(Math.max(2, info.width), Math.max(2, info.height), THUMB_W, THUMB_H);
                    run(ff.cmd("-v", "error", "-ss", fmt(at), "-i", media.toString(),
                            "-frames:v", "1", "-vf", "scale=" + sz[0] + ":" + sz[1], "-y", out.toString()), out);
                    return out;
                }
                return null; // audio: no picture
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, exec));
    }

    /** Filmstrip PNG: STRIP_FRAMES equally spaced cover-crops in one row. */
    public CompletableFuture<Path> filmstrip(Path media, MediaInfo info) {
        String key = "strip:" + media;
        return jobs.computeIfAbsent(key, k -> CompletableFuture.supplyAsync(() -> {
            try {
                Files.createDirectories(dir);
                Path out = dir.resolve(Hashing.fileKey(media) + "_strip.png");
                if (Files.isRegularFile(out)) return out;
                // Duration is floored at 0.1 s. With rate = 12 / dur, a 60 s video samples 0.2
                // fps, one frame every 5 s. tile joins 12 frames into one image, and -frames:v 1
                // keeps that first tile.
                double dur = Math.max(0.1, Time.toSeconds(info.duration));
                double rate = STRIP_FRAMES / dur;
                run(ff.cmd("-v", "error", "-i", media.toString(), "-an",
                        "-vf", String.format(java.util.Locale.ROOT,
                                "fps=%.6f,scale=%d:%d:force_original_aspect_ratio=increase,crop=%d:%d,tile=%dx1",
                                rate, STRIP_W, STRIP_H, STRIP_W, STRIP_H, STRIP_FRAMES),
                        "-frames:v", "1", "-y", out.toString()), out);
                return out;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, exec));
    }

    /** Drops cached thumbnail jobs for a media path so they regenerate. */
    public void evict(Path media) {
        jobs.remove("poster:" + media);
        jobs.remove("strip:" + media);
    }

    private static String fmt(double s) { return String.format(java.util.Locale.ROOT, "%.3f", s); }

    private void run(List<String> cmd, Path out) throws Exception {
        // The command's last argument, out, becomes a temp file that is moved to out only on
        // success, so a killed or concurrent extractor never leaves a half-written PNG at out.
        Path tmp = Files.createTempFile(dir, "thumb", ".png");
        List<String> args = new java.util.ArrayList<>(cmd);
        args.set(args.size() - 1, tmp.toString());
        try {
            var r = FFmpeg.run(args, 120000);
            // Success needs both exit 0 and a written output file.
            if (r.exit() != 0 || Files.size(tmp) == 0)
                throw new MediaException("Thumbnail failed: " + r.stderr().lines().reduce((a, b) -> b).orElse(""));
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    public static void writePng(Frame f, Path out) throws java.io.IOException {
        BufferedImage img = new BufferedImage(f.width, f.height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, f.width, f.height, f.argb, 0, f.width);
        // Written to a .tmp sibling and then moved, so the existence check in poster never sees a
        // half-written PNG at the final name.
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
        ImageIO.write(img, "png", tmp.toFile());
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * shutdownNow interrupts running jobs and drops queued ones.
     */
    @Override
    public void close() { exec.shutdownNow(); }
}
