package dev.zenrerex.core.time;

/**
 * Integer time kernel.
 *
 * All editor time is a {@code long} measured in "ticks" of 1/705,600,000 second, a value divisible
 * by the common integer frame rates (24/25/30/48/50/60/120) and audio sample rates (44.1/48/96 kHz),
 * so frame↔tick conversion is exact for those cadences.
 */
public final class Time {
    private Time() {
    }

    /** Ticks per second. Divisible by all common frame rates and sample rates. */
    public static final long PER_SECOND = 705_600_000L;

    public static final long ZERO = 0L;

    public static long ofSeconds(double seconds) {
        return Math.round(seconds * PER_SECOND);
    }

    public static long ofMillis(long ms) {
        // 705,600,000 / 1000 = 705,600 exactly, so milliseconds convert with no rounding.
        return ms * (PER_SECOND / 1000L);
    }

    public static double toSeconds(long t) {
        return (double) t / PER_SECOND;
    }

    /** Ticks per frame for the given fps (integer-exact for all standard cadences). */
    public static long frameDuration(int fps) {
        return PER_SECOND / fps;
    }

    public static long frameIndex(long t, int fps) {
        // floorDiv sends negative ticks to negative frames: at 24 fps, t = -1 gives frame -1, not
        // 0.
        return Math.floorDiv(t, frameDuration(fps));
    }

    public static long frameStart(long frameIndex, int fps) {
        return frameIndex * frameDuration(fps);
    }

    /** Snap a tick value to the nearest frame boundary. */
    public static long snapToFrame(long t, int fps) {
        long fd = frameDuration(fps);
        // Adds half a frame, then floors, so exact halves round up. At 24 fps fd = 29,400,000, and
        // t = 14,700,000 snaps to 29,400,000.
        return Math.floorDiv(t + fd / 2, fd) * fd;
    }

    /** Sample index for a timeline tick at the given sample rate (exact when divisible). */
    public static long sampleIndex(long t, int sampleRate) {
        long perSample = PER_SECOND / sampleRate;
        // A divisible rate takes the exact integer path. Any other rate falls back to floating
        // point and may be off by one near sample boundaries.
        if (PER_SECOND % sampleRate == 0) return Math.floorDiv(t, perSample);
        return (long) Math.floor(toSeconds(t) * sampleRate);
    }

    public static long ofSamples(long samples, int sampleRate) {
        // Same split as sampleIndex: exact multiplication when the rate divides PER_SECOND,
        // rounded seconds otherwise.
        if (PER_SECOND % sampleRate == 0) return samples * (PER_SECOND / sampleRate);
        return ofSeconds(samples / (double) sampleRate);
    }

    /** Non-drop SMPTE timecode HH:MM:SS:FF for the given frame rate. */
    public static String timecode(long t, int fps) {
        boolean neg = t < 0;
        // Frames are counted from the magnitude, so a negative time prints as "-" followed by the
        // positive timecode. Hours are never wrapped at 24.
        long frames = frameIndex(Math.abs(t), fps);
        long ff = frames % fps;
        long totalSec = frames / fps;
        long ss = totalSec % 60, mm = (totalSec / 60) % 60, hh = totalSec / 3600;
        return String.format("%s%02d:%02d:%02d:%02d", neg ? "-" : "", hh, mm, ss, ff);
    }

    /** Compact ruler label: m:ss, or m:ss.s when {@code fine}. */
    public static String rulerLabel(long t, boolean fine) {
        double s = toSeconds(t);
        int m = (int) (s / 60.0);
        double rem = s - m * 60;
        if (fine) return String.format("%d:%04.1f", m, rem);
        return String.format("%d:%02d", m, (int) rem);
    }
}
