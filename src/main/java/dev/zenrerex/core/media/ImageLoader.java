package dev.zenrerex.core.media;

import dev.zenrerex.core.image.Frame;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Decodes image sources into {@link Frame}s with an access-ordered cache bounded
 * by total pixel memory; the least-recently-used decoded frames are dropped
 * first so memory stays predictable on large multi-image projects.
 */
public final class ImageLoader {

    private final FFmpeg ff;
    /**
     * Access order: get moves an entry to the end, so iteration starts at the least recently used
     * frame. A lookup in cachedOrNull therefore also counts as use and needs the lock.
     */
    private final Map<String, Frame> cache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of bytes() over the cached frames; guarded by this.
     */
    private long bytes;
    private final long budget;

    public ImageLoader(FFmpeg ff, long budgetBytes) {
        this.ff = ff;
        this.budget = budgetBytes;
    }

    public synchronized Frame cachedOrNull(Path p) { return cache.get(p.toString()); }

    public Frame load(Path p) throws MediaException {
        String key = p.toString();
        synchronized (this) {
            Frame f = cache.get(key);
            if (f != null) return f;
        }
        // Decoding runs outside the lock, so lookups of other paths don't wait on it.
        Frame f = decode(p);
        synchronized (this) {
            // Another thread may have decoded the same path meanwhile; its frame is replaced.
            Frame old = cache.put(key, f);
            if (old != null) bytes -= old.bytes();
            bytes += f.bytes();
            var it = cache.entrySet().iterator();
            // Stops once under budget. A single frame larger than the budget stays cached on its
            // own.
            while (bytes > budget && cache.size() > 1 && it.hasNext()) {
                var e = it.next();
                if (e.getKey().equals(key)) continue; // never evict the just-added frame
                bytes -= e.getValue().bytes();
                it.remove();
            }
        }
        return f;
    }

    /** Evicts one path, e.g. after the source file changed on disk. */
    public synchronized void evict(Path p) {
        Frame f = cache.remove(p.toString());
        if (f != null) bytes -= f.bytes();
    }

    public Frame decode(Path p) throws MediaException {
        if (!Files.isRegularFile(p)) throw new MediaException("Image not found: " + p.getFileName());
        String ext = MediaProbe.extension(p);
        // Prefer the JDK reader (fast, no process); fall back to FFmpeg for
        // formats it can't handle (e.g. WebP).
        if (!ext.equals("webp")) {
            try (var in = Files.newInputStream(p)) {
                // ImageIO.read returns null when no reader fits; that case and any exception fall
                // through to FFmpeg.
                BufferedImage img = ImageIO.read(in);
                if (img != null) return fromBuffered(img);
            } catch (Exception ignored) { }
        }
        return decodeWithFFmpeg(p);
    }

    public static Frame fromBuffered(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        Frame f = new Frame(w, h);
        img.getRGB(0, 0, w, h, f.argb, 0, w);
        return f;
    }

    private Frame decodeWithFFmpeg(Path p) throws MediaException {
        if (ff == null) throw new MediaException("FFmpeg is required to decode " + p.getFileName());
        var pr = MediaProbe.probe(ff, p);
        // Dimensions come from ffprobe; the raw pixel stream carries none.
        int w = pr.info().width, h = pr.info().height;
        try {
            // Output 8-bit BGRA directly — int ARGB on little-endian.
            Process proc = new ProcessBuilder(ff.cmd("-v", "error", "-i", p.toString(),
                    "-frames:v", "1", "-pix_fmt", "bgra", "-f", "rawvideo", "pipe:1")).start();
            FFmpeg.StderrTail err = new FFmpeg.StderrTail(proc.getErrorStream(), 10);
            // stdout is read to the end before waitFor, while StderrTail drains the other pipe, so
            // neither pipe blocks.
            byte[] data = proc.getInputStream().readAllBytes();
            proc.waitFor();
            // Short output means the decode failed; extra trailing bytes are ignored. For example,
            // 100×50 needs 20000 bytes.
            if (data.length < w * h * 4) throw new MediaException("Could not decode image: " + err.lastError());
            Frame f = new Frame(w, h);
            // Reading bytes B,G,R,A little-endian yields 0xAARRGGBB, the same layout getRGB fills
            // in fromBuffered.
            java.nio.ByteBuffer.wrap(data, 0, w * h * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .asIntBuffer().get(f.argb);
            return f;
        } catch (MediaException e) {
            throw e;
        } catch (Exception e) {
            throw new MediaException("Could not decode image " + p.getFileName() + ": " + e.getMessage(), e);
        }
    }
}
