package dev.zenrerex.core.media;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A decoded source: interleaved 48 kHz stereo s16 PCM mapped from a file and read as
 * floats, plus peak data for drawing waveforms.
 *
 * <p>Sample access is indexed in frames; the underlying buffer is a sequence of 1 GiB
 * {@link MappedByteBuffer} mappings, which keeps us clear of the 2 GiB ceiling without
 * giving up random access.
 */
public final class AudioSource implements AutoCloseable {
    public static final int RATE = 48_000;
    public static final int CHANNELS = 2;

    /** Frames summarised by one peak bucket (10 ms). */
    public static final int PEAK_BUCKET = RATE / 100;

    private static final long CHUNK = 1L << 30;

    private final FileChannel channel;
    private final MappedByteBuffer[] chunks;
    public final long frames;
    public final float[] peakMin, peakMax;   // per bucket
    public final float peak;                 // global max(|s|)

    AudioSource(Path pcm, float[] peakMin, float[] peakMax, float peak) throws IOException {
        this.channel = FileChannel.open(pcm, StandardOpenOption.READ);
        long size = channel.size();
        // A trailing partial frame is not counted.
        this.frames = size / (CHANNELS * 2L);
        // At least one chunk, even for an empty file. For example, 3 GiB maps as 3 chunks.
        int n = (int) Math.max(1, (size + CHUNK - 1) / CHUNK);
        this.chunks = new MappedByteBuffer[n];
        for (int i = 0; i < n; i++) {
            long off = i * CHUNK;
            // Each mapping runs one frame past its chunk boundary.
            long len = Math.min(CHUNK + 4, size - off);
            if (len <= 0) len = 0;
            chunks[i] = channel.map(FileChannel.MapMode.READ_ONLY, off, Math.max(0, len));
            chunks[i].order(ByteOrder.LITTLE_ENDIAN);
        }
        this.peakMin = peakMin;
        this.peakMax = peakMax;
        this.peak = peak;
    }

    /** Single-precision sample, frame {@code frame}, channel {@code ch}, silence outside range. */
    public float sample(long frame, int ch) {
        if (frame < 0 || frame >= frames) return 0f;
        // For example, frame 10, channel 1 gives byte 42.
        long byteOff = frame * (CHANNELS * 2L) + ch * 2L;
        int ci = (int) (byteOff / CHUNK);
        int local = (int) (byteOff - ci * CHUNK);
        // An absolute read, so the mapping's position is never moved.
        return chunks[ci].getShort(local) / 32768f;
    }

    /** Linear interpolation between two samples, for reads between frame boundaries. */
    public float sampleAt(double pos, int ch) {
        // floor keeps negative positions correct: -0.5 reads frame -1 (silence) blended half with
        // frame 0.
        long i = (long) Math.floor(pos);
        float f = (float) (pos - i);
        float a = sample(i, ch);
        // Exact frame positions skip the second read.
        if (f == 0f) return a;
        return a + (sample(i + 1, ch) - a) * f;
    }

    public double durationSeconds() { return frames / (double) RATE; }

    @Override public void close() {
        // Mapped buffers can still be read after the channel closes.
        try { channel.close(); } catch (IOException ignored) {}
    }
}
