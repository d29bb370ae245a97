package dev.zenrerex.core.audio;

import dev.zenrerex.core.media.AudioSource;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.util.Log;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The real-time audio engine — <b>the audio device clock is the timeline clock</b>.
 *
 * <p>A dedicated high-priority thread mixes ~21 ms blocks through
 * {@link AudioMixer#mix} and writes them to a {@link SourceDataLine}.
 * {@link #positionTime()} derives the playhead from how many frames the device
 * has actually <em>played</em>, not from written frames — so queued-but-unheard
 * audio (output latency) is accounted for.</p>
 *
 * <p>No audio device degrades gracefully: the loop runs on a wall clock at
 * timeline rate and mixing is skipped, so playback advancement and
 * stop-at-end still behave.</p>
 */
public final class AudioPlayer implements AutoCloseable {

    /** Frames per mixer block (~21.3 ms @ 48 kHz). */
    private static final int BLOCK = 1024;

    /**
     * The project is read again for every block, so edits made during playback are heard.
     */
    private final Supplier<Project> project;
    private final Function<MediaItem, AudioSource> sources;

    private volatile Thread thread;
    private volatile boolean playing;
    /**
     * These fields are written by play() and the audio thread and read from other threads, so they
     * are volatile.
     */
    private volatile long startSample;     // project sample where this play began
    private volatile long startNanos;       // nanoTime at start (wall-clock fallback)
    private volatile SourceDataLine line;
    private volatile long lineStartFrame;  // line frame position at start
    private volatile float masterVolume = 1f;
    /**
     * Long.MAX_VALUE means no stop point.
     */
    private volatile long endSample = Long.MAX_VALUE;
    private volatile boolean deviceFailed;

    public AudioPlayer(Supplier<Project> project,
                       Function<MediaItem, AudioSource> sources) {
        this.project = project;
        this.sources = sources;
    }

    public boolean playing() {
        return playing;
    }

    public void setMasterVolume(float v) {
        masterVolume = v;
    }

    /** Starts playback from {@code fromTime}, stopping any previous session first. */
    public synchronized void play(long fromTime, long stopAtTime) {
        // Waits up to 500 ms for the previous thread to finish before the shared fields are
        // overwritten.
        stop();
        startSample = Time.sampleIndex(fromTime, AudioMixer.RATE);
        // A stop time not after the start time means play with no stop point.
        endSample = stopAtTime > fromTime ? Time.sampleIndex(stopAtTime, AudioMixer.RATE) : Long.MAX_VALUE;
        startNanos = System.nanoTime();
        playing = true;
        Thread t = new Thread(this::run, "ZenreRex-AudioOut");
        t.setDaemon(true);
        t.setPriority(Thread.MAX_PRIORITY - 1);
        thread = t;
        t.start();
    }

    public synchronized void stop() {
        playing = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The playhead: start + frames actually <em>played</em> (device-reported),
     * capped at the session stop point.
     */
    public long positionTime() {
        SourceDataLine dataLine = line;
        long s;
        if (dataLine != null && !deviceFailed) {
            // Counts frames the device has played since open, so queued output is not counted;
            // negative values clamp to 0.
            long played = dataLine.getLongFramePosition() - lineStartFrame;
            s = startSample + Math.max(0, played);
        } else {
            // Wall-clock fallback: 0.5 s elapsed advances 24000 samples.
            s = startSample + (long) ((System.nanoTime() - startNanos) / 1e9 * AudioMixer.RATE);
        }
        // Capped so the playhead holds at the stop point while the device or clock keeps running.
        return Time.ofSamples(Math.min(s, endSample), AudioMixer.RATE);
    }

    /** True once playback has reached its stop point. */
    public boolean reachedEnd() {
        // Always false when there is no stop point.
        return endSample != Long.MAX_VALUE && Time.sampleIndex(positionTime(), AudioMixer.RATE) >= endSample;
    }

    private void run() {
        AudioFormat fmt = new AudioFormat(AudioMixer.RATE, 16, 2, true, false);
        SourceDataLine dataLine = null;
        try {
            dataLine = AudioSystem.getSourceDataLine(fmt);
            // ~128 ms device buffer (six blocks) absorbs a slow mixer pass.
            dataLine.open(fmt, BLOCK * 4 * 6);
            dataLine.start();
            // Set before line is published, so positionTime never pairs the new line with a stale
            // start frame.
            lineStartFrame = dataLine.getLongFramePosition();
            line = dataLine;
            deviceFailed = false;
        } catch (Exception e) {
            Log.warn("No audio output available ({}); preview runs silently on a wall clock", e.toString());
            deviceFailed = true;
            if (dataLine != null) dataLine.close();
            dataLine = null;
            // The wall clock restarts here, so time spent failing to open the device is not
            // counted.
            startNanos = System.nanoTime();
        }

        AudioMixer.State st = new AudioMixer.State();
        float[] mix = new float[BLOCK * 2];
        byte[] pcm = new byte[BLOCK * 4];
        // Advances exactly BLOCK per pass, so each mix call is contiguous and the EQ memories
        // survive.
        long written = startSample;
        try {
            while (playing && !Thread.currentThread().isInterrupted()) {
                if (dataLine == null) {   // wall-clock mode
                    Thread.sleep(20);
                    continue;
                }
                // Mixing stops, but positionTime keeps being capped to endSample while the device
                // drains.
                if (written >= endSample) {
                    Thread.sleep(10);   // held at the stop point
                    continue;
                }
                Project p = project.get();
                // A null project ends playback, and the finally block closes the device.
                if (p == null) { playing = false; return; }
                AudioMixer.mix(p, written, BLOCK, mix, sources, st);
                float vol = masterVolume;
                for (int i = 0; i < BLOCK * 2; i++) {
                    // Master volume is applied after the mixer's soft clip, so it is hard-clipped
                    // here to [-1, 1].
                    float x = Math.max(-1f, Math.min(1f, mix[i] * vol));
                    int v = Math.round(x * 32767f);
                    // Low byte first, matching the little-endian signed format opened above.
                    pcm[i * 2] = (byte) v;
                    pcm[i * 2 + 1] = (byte) (v >> 8);
                }
                // Blocks until the device has room — this is the pacing.
                dataLine.write(pcm, 0, pcm.length);
                written += BLOCK;
            }
        } catch (InterruptedException e) {
            // stop() flips `playing` (same action that interrupts): fall through to cleanup.
        } catch (Exception e) {
            Log.error("Audio playback failed", e);
        } finally {
            if (dataLine != null) {
                dataLine.stop();
                dataLine.flush();
                dataLine.close();
            }
            // With line cleared, positionTime falls back to the wall-clock formula.
            line = null;
        }
    }

    @Override
    public void close() {
        stop();
    }
}
