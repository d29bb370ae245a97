/*
 * Decodes a media file's audio through an FFmpeg process into a raw 16-bit little-endian PCM file
 * in the cache directory, then writes a min/max waveform summary beside it and opens both as an
 * AudioSource. getIfReady, request and get all go through request, which stores one future per
 * normalized absolute path and runs load on a two-thread pool, so concurrent callers for one path
 * share a single decode. When the PCM and peaks files already exist for a media key, load skips
 * decoding. evict and close release mapped sources, and close also stops the pool.
 */
package dev.zenrerex.core.media;

import dev.zenrerex.core.util.Hashing;
import dev.zenrerex.core.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.DoubleConsumer;

/**
 * Decodes a source's audio once per file and keeps it memory-mapped until closed or evicted.
 * The waveform peaks are written as a small sidecar next to the PCM, so a later load only
 * has to read them back.
 */
public final class AudioCache implements AutoCloseable {
    private final FFmpeg ff;
    private final Path dir;
    /**
     * Holds futures rather than results so callers arriving mid-decode wait on the same work; a
     * failed future stays here, and later requests get the same failure, until evict removes it.
     */
    private final Map<String, CompletableFuture<AudioSource>> sources = new ConcurrentHashMap<>();
    private final ExecutorService exec;

    public AudioCache(FFmpeg ff, Path cacheDir) {
        this.ff = ff;
        this.dir = cacheDir;
        // Two daemon decode threads at slightly lowered priority.
        this.exec = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "ZenreRex-AudioDecode");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
    }

    /** Returns the source if already decoded, otherwise kicks off a background decode. */
    public AudioSource getIfReady(Path media) {
        CompletableFuture<AudioSource> f = request(media, null);
        // Yields null both while decoding is still running and after a failed decode.
        return f.isDone() && !f.isCompletedExceptionally() ? f.getNow(null) : null;
    }

    public CompletableFuture<AudioSource> request(Path media, DoubleConsumer progress) {
        String key = media.toAbsolutePath().normalize().toString();
        // Only the call that creates the future has its progress consumer used; a later call with
        // another consumer gets the existing future, and its consumer is never called.
        return sources.computeIfAbsent(key, k ->
            CompletableFuture.supplyAsync(() -> {
                try { return load(media, progress); }
                catch (IOException e) { throw new CompletionException(e); }
            }, exec));
    }

    /** Blocking variant. */
    public AudioSource get(Path media) throws IOException {
        try { return request(media, null).get(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Interrupted"); }
        catch (ExecutionException e) {
            // Strips one CompletionException layer if present, so the IOException thrown inside
            // load reaches the caller; any other cause is wrapped in a new IOException.
            Throwable c = e.getCause() instanceof CompletionException ce && ce.getCause() != null
                ? ce.getCause() : e.getCause();
            if (c instanceof IOException io) throw io;
            throw new IOException(c);
        }
    }

    public void evict(Path media) {
        // Uses the same path normalization as request, or the entry would not be found.
        CompletableFuture<AudioSource> f = sources.remove(media.toAbsolutePath().normalize().toString());
        // A decode that is still running closes its source when it completes.
        if (f != null && f.isDone() && !f.isCompletedExceptionally()) f.getNow(null).close();
        else if (f != null) f.thenAccept(AudioSource::close);
    }

    private AudioSource load(Path media, DoubleConsumer progress) throws IOException {
        if (ff == null) throw new MediaException("FFmpeg is not available");
        Files.createDirectories(dir);
        String key = Hashing.fileKey(media);
        Path pcm = dir.resolve(key + ".pcm");
        Path peaks = dir.resolve(key + ".peaks");

        // Both files must exist; a missing peaks file alone causes the PCM to be decoded again.
        if (!Files.isRegularFile(pcm) || !Files.isRegularFile(peaks)) {
            decode(media, pcm, progress);
            writePeaks(pcm, peaks);
        }
        return open(pcm, peaks);
    }

    private void decode(Path media, Path pcm, DoubleConsumer progress) throws IOException {
        // Decodes into a .part file and moves it into place afterwards, so a pcm file only ever
        // appears once FFmpeg has exited with code 0.
        Path tmp = pcm.resolveSibling(pcm.getFileName() + ".part");
        ProcessBuilder pb = new ProcessBuilder(ff.cmd("-v", "error",
            "-i", media.toString(), "-vn", "-sn", "-ac", String.valueOf(AudioSource.CHANNELS),
            "-ar", String.valueOf(AudioSource.RATE), "-f", "s16le", "-acodec", "pcm_s16le", "-y", tmp.toString()));
        Process p = pb.start();
        FFmpeg.StderrTail err = new FFmpeg.StderrTail(p.getErrorStream(), 20);
        // Output goes to the file, so stdout is closed; stderr is drained by StderrTail, whose
        // lastError supplies the failure message.
        p.getInputStream().close();
        try {
            int code = p.waitFor();
            // Waits up to a second for the stderr reader so lastError sees FFmpeg's final output.
            err.join(1000L);
            if (code != 0 || !Files.isRegularFile(tmp)) {
                Files.deleteIfExists(tmp);
                throw new MediaException("Audio decode failed: " + err.lastError());
            }
        } catch (InterruptedException e) { p.destroyForcibly(); Thread.currentThread().interrupt(); throw new IOException("Interrupted"); }
        Files.move(tmp, pcm, StandardCopyOption.REPLACE_EXISTING);
        if (progress != null) progress.accept(1.0);
    }

    /** Min/max per bucket plus global peak, one streaming pass over the PCM file. */
    private static void writePeaks(Path pcm, Path peaks) throws IOException {
        long frames = Files.size(pcm) / (AudioSource.CHANNELS * 2L);
        // Rounds up: 1,000 frames with PEAK_BUCKET 480 give 3 buckets, and an empty file still
        // gets 1.
        int buckets = (int) Math.max(1L, (frames + AudioSource.PEAK_BUCKET - 1L) / AudioSource.PEAK_BUCKET);
        float[] mn = new float[buckets], mx = new float[buckets];
        float peak = 0f;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(pcm), 1 << 20)) {
            byte[] b = new byte[AudioSource.PEAK_BUCKET * AudioSource.CHANNELS * 2];
            for (int i = 0; i < buckets; i++) {
                // The last bucket is usually short, so only the n bytes read are wrapped; whole
                // 4-byte stereo frames are consumed, left then right.
                int n = in.readNBytes(b, 0, b.length);
                float lo = 0, hi = 0;
                ByteBuffer bb = ByteBuffer.wrap(b, 0, n).order(ByteOrder.LITTLE_ENDIAN);
                while (bb.remaining() >= 4) {
                    float l = bb.getShort() / 32768f, r = bb.getShort() / 32768f;
                    // lo and hi track the mono mix and start at 0, so each bucket's range includes
                    // zero, while peak tracks the louder channel: l=0.5, r=-0.3 gives m=0.1 and
                    // peak 0.5.
                    float m = (l + r) * 0.5f;
                    lo = Math.min(lo, m); hi = Math.max(hi, m);
                    peak = Math.max(peak, Math.max(Math.abs(l), Math.abs(r)));
                }
                mn[i] = lo; mx[i] = hi;
            }
        }
        // Sidecar layout is a big-endian int count, the float global peak, then count min/max
        // float pairs; 3 buckets make 32 bytes.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(peaks)))) {
            out.writeInt(buckets); out.writeFloat(peak);
            for (int i = 0; i < buckets; i++) { out.writeFloat(mn[i]); out.writeFloat(mx[i]); }
        }
    }

    private static AudioSource open(Path pcm, Path peaks) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(peaks)))) {
            int n = in.readInt();
            float peak = in.readFloat();
            float[] mn = new float[n], mx = new float[n];
            for (int i = 0; i < n; i++) { mn[i] = in.readFloat(); mx[i] = in.readFloat(); }
            return new AudioSource(pcm, mn, mx, peak);
        } catch (EOFException e) {
            // A truncated sidecar is deleted so the next load sees it missing and decodes again.
            Files.deleteIfExists(peaks);
            throw new MediaException("Waveform cache was damaged; re-import the file");
        }
    }

    @Override public void close() {
        // shutdownNow interrupts running decodes; only sources that finished normally are closed
        // here, and each failure is logged so the loop continues.
        exec.shutdownNow();
        for (CompletableFuture<AudioSource> f : sources.values())
            if (f.isDone() && !f.isCompletedExceptionally())
                try { f.getNow(null).close(); } catch (Exception e) { Log.warn("close audio: {}", e.toString()); }
        sources.clear();
    }
}
