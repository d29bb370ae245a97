package dev.zenrerex.core.media;

import dev.zenrerex.core.image.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Streams video frames for one (file, size) over a single piped ffmpeg process —
 * never one ffmpeg call per frame.
 *
 * <p>Output is fixed-fps BGRA pipe. Frame N = the frame covering wall time N/fps, so the
 * renderer indexes the exact same grid ({@link #indexFor(double)}). Seeking and fps
 * conforming happen in ffmpeg ({@code -ss} and the {@code fps} filter).
 *
 * <p>{@link #frameAt} serves any index: forward-sequential reads are free (next frame in
 * the pipe); backward/random jumps kill and reopen ffmpeg with {@code -ss} at the target
 * time.
 */
public final class VideoDecoder implements AutoCloseable {
    private final FFmpeg ff;
    private final Path file;
    public final int width, height;       // even
    public final double fps;
    private final long maxIndex;          // 0-based, derived from duration

    private Process proc;
    private InputStream in;
    private FFmpeg.StderrTail err;
    private long nextIndex = -1;          // index the pipe will deliver next
    private Frame last;
    private long lastIndex = -1;
    private boolean eof;
    private byte[] buf;
    private long restarts;                // diagnostics

    public VideoDecoder(FFmpeg ff, Path file, int width, int height, double fps, double durationSeconds) {
        this.ff = ff;
        this.file = file;
        // Clearing the low bit rounds odd sizes down to even, so 1921x1081 becomes 1920x1080.
        this.width = width & ~1;
        this.height = height & ~1;
        // A non-positive fps falls back to 30 so the index grid is never divided by zero.
        this.fps = fps > 0 ? fps : 30.0;
        // Last valid index: 10 s at 30 fps gives 300 frames, so 299. A zero or negative duration
        // gives 0.
        this.maxIndex = Math.max(0, (long) Math.floor(durationSeconds * this.fps) - 1);
    }

    /** Frame index covering a wall-clock time on this decoder's grid. */
    public long indexFor(double seconds) {
        // The small epsilon lets a product that lands just under a whole number, say 2.9999999,
        // still floor to 3.
        long i = (long) Math.floor(seconds * fps + 1e-6);
        return Math.max(0, Math.min(maxIndex, i));
    }

    public long restarts() { return restarts; }

    /**
     * Frame at index. Once a frame has been read, hitting the end of the stream
     * repeats the last frame instead of failing.
     */
    public synchronized Frame frameAt(long index) throws IOException {
        index = Math.max(0, Math.min(maxIndex, index));
        if (index == lastIndex && last != null) return last;
        // Reading forward within max(8, two seconds of frames) is cheaper than restarting ffmpeg.
        // At 30 fps that is 60 frames.
        boolean canReadAhead = proc != null && !eof
            && index >= nextIndex && index - nextIndex <= Math.max(8, (long)(fps * 2));
        if (!canReadAhead) {
            // A request at or past the end of a finished stream repeats the last frame rather than
            // reopening.
            if (eof && last != null && index >= lastIndex) return last; // past the end: hold last
            start(index);
        }
        // Frames between nextIndex and the target are decoded and discarded; only the target is
        // kept.
        while (nextIndex <= index) {
            Frame f = readFrame();
            if (f == null) {
                eof = true;
                if (last != null) return last;
                throw new MediaException("Could not decode frame " + index + " of "
                    + file.getFileName() + ": " + err.lastError());
            }
            last = f; lastIndex = nextIndex; nextIndex++;
        }
        return last;
    }

    /** Next sequential frame for background pre-fetch, or null at end. */
    public synchronized Frame readNext() throws IOException {
        if (proc == null || eof) return null;
        Frame f = readFrame();
        if (f == null) { eof = true; return null; }
        last = f; lastIndex = nextIndex; nextIndex++;
        return f;
    }

    public synchronized long lastIndex() { return lastIndex; }

    private void start(long index) throws IOException {
        stop();
        // The seek time is on the same grid, so index 45 at 30 fps seeks to 1.5 s.
        double t = index / fps;
        List<String> args = new ArrayList<>(ff.cmd(
            "-v", "error",
            "-ss", String.format(Locale.ROOT, "%.6f", t),
            "-i", file.toString(),
            "-an", "-sn", "-dn",
            "-vf", String.format(Locale.ROOT,
                "fps=%.6f,scale=%d:%d:flags=bicubic,format=bgra", fps, width, height),
            "-f", "rawvideo", "pipe:1"));
        ProcessBuilder pb = new ProcessBuilder(args);
        proc = pb.start();
        in = proc.getInputStream();
        err = new FFmpeg.StderrTail(proc.getErrorStream(), 20);
        proc.getOutputStream().close();
        // After seeking to index/fps, the first frame in the pipe is the requested index.
        nextIndex = index;
        eof = false;
        restarts++;
    }

    private Frame readFrame() throws IOException {
        // One BGRA frame, so 1920x1080 needs 8,294,400 bytes.
        int size = width * height * 4;
        if (buf == null || buf.length != size) buf = new byte[size];
        int off = 0;
        while (off < size) {
            int n = in.read(buf, off, size - off);
            // A partial frame at end of stream is dropped and treated as the end.
            if (n < 0) return null;
            off += n;
        }
        Frame f = new Frame(width, height);
        // Read little-endian, the B,G,R,A bytes form 0xAARRGGBB ints.
        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(f.argb);
        return f;
    }

    private void stop() {
        if (proc != null) {
            proc.destroy();
            try { if (in != null) in.close(); } catch (IOException ignored) {}
            try {
                if (!proc.waitFor(500, TimeUnit.MILLISECONDS)) proc.destroyForcibly();
            } catch (InterruptedException e) {
                proc.destroyForcibly();
                // Restore the interrupt flag so the caller still sees it.
                Thread.currentThread().interrupt();
            }
        }
        proc = null;
        in = null;
    }

    @Override public synchronized void close() {
        stop();
        last = null;
    }

    /** Even output dimensions preserving aspect, fitting inside box. */
    public static int[] fitSize(int srcW, int srcH, int boxW, int boxH) {
        double s = Math.min((double) boxW / srcW, (double) boxH / srcH);
        // 1920x1080 into 640x480 scales by 1/3 to 640x360. Each side is at least 2.
        int w = Math.max(2, ((int) Math.round(srcW * s)) & ~1);
        int h = Math.max(2, ((int) Math.round(srcH * s)) & ~1);
        return new int[] {w, h};
    }
}
