package dev.zenrerex.core.audio;

import dev.zenrerex.core.media.AudioSource;
import dev.zenrerex.core.project.AudioProps;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.Track;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.ClipTimeMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The audio mixer: renders the project's audio tracks into interleaved float stereo.
 *
 * <p>Per-clip processing order: source-rate resampling → EQ (sticky biquads)
 * → constant-power pan → fade envelope → volume automation → clip/track volume.
 * The final sum is soft-clipped above 0.9.</p>
 *
 * <p>Sticky per-clip {@link State} holds the filter memories and the
 * sequential-render guard; scrubbing simply resets it.</p>
 */
public final class AudioMixer {

    /** The timeline's native sample rate. */
    public static final int RATE = 48000;

    /** Automation gains and pan re-evaluate in constant runs of this many frames. */
    private static final int SUB = 64;

    /** Fade/gain partial-slope floor: every clip edge gets ≥~2 ms of ramp, so waveform
     *  joins are click-free even with fades disabled. */
    private static final double DECLICK = 0.002;

    /** Sticky per-clip mixing state (biquad memories + last-rendered position). */
    public static final class State {
        final Map<String, Biquad[]> eq = new HashMap<>();
        final Map<String, String> eqSig = new HashMap<>();
        /**
         * Long.MIN_VALUE means nothing has been rendered yet, so the first mix call on a fresh
         * State takes the reset path.
         */
        long expectedNext = Long.MIN_VALUE;
        /** True when the last block needed sources that weren't ready yet. */
        public boolean incomplete;

        public void reset() {
            eq.clear();
            eqSig.clear();
            expectedNext = Long.MIN_VALUE;
        }
    }

    private AudioMixer() {
    }

    /**
     * Mixes {@code frames} samples starting at project sample {@code startSample}
     * into {@code out} (interleaved float stereo, length ≥ {@code frames*2}).
     *
     * @param sources resolves a media item to its decoded PCM, or null while not
     *                ready (the clip is skipped for that block).
     */
    public static void mix(Project p, long startSample, int frames, float[] out,
            Function<MediaItem, AudioSource> sources, State st) {
        // Only the first frames*2 entries are cleared, and every clip adds into them, so a longer
        // buffer keeps its tail untouched.
        Arrays.fill(out, 0, frames * 2, 0f);
        // A gap / backward seek means the biquad memories no longer describe what preceded
        // this block — restart them.
        if (st.expectedNext != startSample) st.reset();
        // Recorded before any clip is mixed, so the next call counts as contiguous only if it
        // starts exactly where this block ends.
        st.expectedNext = startSample + frames;
        st.incomplete = false;
        long t0 = Time.ofSamples(startSample, RATE);
        long t1 = Time.ofSamples(startSample + frames, RATE);
        boolean anySolo = false;
        // Solo is only looked for on audio tracks, so a soloed visual track never silences audio.
        for (Track t : p.tracks) if (!t.kind.visual() && t.solo) { anySolo = true; break; }

        for (Track track : p.tracks) {
            if (track.kind.visual() || track.muted) continue;
            if (anySolo && !track.solo) continue;
            for (Clip c : track.clips) {
                if (c.type != ClipType.AUDIO || c.audio.muted) continue;
                // Half-open overlap test: a clip ending exactly at t0 or starting exactly at t1
                // contributes nothing.
                if (c.end() <= t0 || c.start >= t1) continue;
                MediaItem m = p.media(c.mediaId);
                if (m == null || !m.usable()) continue;
                AudioSource src = sources.apply(m);
                // The clip stays silent for this block, and the caller can see the block was
                // rendered without it.
                if (src == null) { st.incomplete = true; continue; }
                mixClip(c, track, src, startSample, frames, out, st);
            }
        }
        // Final soft-clip: samples above 0.9 are bent smoothly towards 1.0.
        for (int i = 0; i < frames * 2; i++) {
            float x = out[i];
            float ax = Math.abs(x);
            if (ax > 0.9f) {
                // Continuous with slope 1 at 0.9 and never reaching 1.0, e.g. an input of 1.0
                // becomes 0.9 + 0.1·tanh(1) ≈ 0.976.
                float y = 0.9f + 0.1f * (float) Math.tanh((ax - 0.9f) / 0.1f);
                out[i] = Math.copySign(y, x);
            }
        }
    }

    private static void mixClip(Clip c, Track track, AudioSource src, long startSample,
            int frames, float[] out, State st) {
        long clipStartS = Time.sampleIndex(c.start, RATE);
        long clipEndS = Time.sampleIndex(c.end(), RATE);
        long from = Math.max(startSample, clipStartS);
        long to = Math.min(startSample + frames, clipEndS);
        if (from >= to) return;

        AudioProps ap = c.audio;
        Biquad[] eq = null;
        if (ap.eqActive()) {
            // The filters are rebuilt only when a band gain changes; otherwise their memories
            // carry across blocks.
            String sig = ap.eqLowDb + "/" + ap.eqMidDb + "/" + ap.eqHighDb;
            eq = st.eq.get(c.id);
            if (eq == null || !sig.equals(st.eqSig.get(c.id))) {
                // Even entries filter left and odd entries filter right, because each Biquad keeps
                // its own memory and cannot serve two channels.
                eq = new Biquad[]{
                        Biquad.lowShelf(RATE, 200, ap.eqLowDb), Biquad.lowShelf(RATE, 200, ap.eqLowDb),
                        Biquad.peaking(RATE, 1000, 0.9, ap.eqMidDb), Biquad.peaking(RATE, 1000, 0.9, ap.eqMidDb),
                        Biquad.highShelf(RATE, 5000, ap.eqHighDb), Biquad.highShelf(RATE, 5000, ap.eqHighDb)};
                st.eq.put(c.id, eq);
                st.eqSig.put(c.id, sig);
            }
        }

        // Both ramps are at least DECLICK long: 0.002 s × 48000 = 96 samples.
        double fadeInS = Math.max(Time.toSeconds(ap.fadeIn), DECLICK) * RATE;
        double fadeOutS = Math.max(Time.toSeconds(ap.fadeOut), DECLICK) * RATE;
        double durS = clipEndS - clipStartS;
        double trackGain = track.volume;

        for (long s = from; s < to; s += SUB) {
            long e = Math.min(to, s + SUB);
            long ts = Time.ofSamples(s, RATE), te = Time.ofSamples(e, RATE);
            // Source positions are taken only at run ends and interpolated linearly inside the
            // run, so speed changes are followed at SUB-frame resolution.
            double srcA = Time.toSeconds(ClipTimeMapper.sourceTime(c, ts)) * RATE;
            double srcB = Time.toSeconds(ClipTimeMapper.sourceTime(c, te)) * RATE;
            double volA = ap.volume.at(ts - c.start) * ap.normalizeGain * trackGain;
            double volB = ap.volume.at(te - c.start) * ap.normalizeGain * trackGain;
            // Clip and track pan add, then clamp to [-1, 1].
            double pan = Math.max(-1, Math.min(1, ap.pan.at(ts - c.start) + track.pan));
            double angle = (pan + 1.0) * Math.PI / 4.0;
            // The √2 gives unity on both channels at centre (cos π/4 · √2 = 1); hard left gives √2
            // left and 0 right.
            double gl = Math.cos(angle) * Math.sqrt(2);
            double gr = Math.sin(angle) * Math.sqrt(2);
            int n = (int) (e - s);
            for (int i = 0; i < n; i++) {
                // f runs from 0 to (n-1)/n, so the B endpoint belongs to the next run's first
                // sample.
                double f = n == 1 ? 0.0 : (double) i / n;
                double pos = srcA + (srcB - srcA) * f;
                float l = src.sampleAt(pos, 0), r = src.sampleAt(pos, 1);
                if (eq != null) {
                    l = eq[4].process(eq[2].process(eq[0].process(l)));
                    r = eq[5].process(eq[3].process(eq[1].process(r)));
                }
                double rel = (s + i) - clipStartS;
                // The +0.5 centres each sample. With a 96-sample fade-in, the first sample gets
                // 0.5/96 ≈ 0.005, and the last sample before the end gets 0.5/fadeOutS.
                double env = Math.min(1.0, Math.min((rel + 0.5) / fadeInS, (durS - rel - 0.5) / fadeOutS));
                if (env < 0) env = 0;
                double g = (volA + (volB - volA) * f) * env;
                // from is never below startSample, so the index is always non-negative.
                int oi = (int) (s + i - startSample) * 2;
                out[oi] += (float) (l * g * gl);
                out[oi + 1] += (float) (r * g * gr);
            }
        }
    }

    /** Convenience: the clip's gain making its decoded peak {@code targetDb} dBFS. */
    public static double normalizeGain(AudioSource src, double targetDb) {
        // A near-silent source keeps unity gain instead of an enormous boost or a division by
        // zero.
        if (src.peak <= 1e-5) return 1.0;
        // Example: a target of -1 dB with a peak of 0.5 gives 0.891 / 0.5 ≈ 1.78.
        return Math.pow(10.0, targetDb / 20.0) / src.peak;
    }
}
