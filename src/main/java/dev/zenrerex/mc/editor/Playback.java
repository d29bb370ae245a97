/*
 * Runs the editor's play, pause, stop and shuttle controls and moves the session playhead. play()
 * saves the start playhead and the start nanoTime. At exactly 1x it hands the range to
 * AudioPlayer, and the audio position then serves as the clock. Other speeds use elapsed wall time
 * multiplied by speed. update() must be called repeatedly to advance the playhead, loop or stop at
 * the range end, and stop when the session is gone.
 */
package dev.zenrerex.mc.editor;

import dev.zenrerex.core.audio.AudioPlayer;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.mc.ZenreRex;

/**
 * Transport state for the editor: play/pause/stop plus shuttle. Audio
 * is played through {@link AudioPlayer} (audio master clock when at normal
 * speed); the wall clock drives non-1x speeds.
 */
public final class Playback {

    private final EditorState state;
    private final AudioPlayer audio;

    private boolean playing;

    /** Signed factor: + forward, - reverse. 1.0 = realtime. */
    private double speed = 1.0;
    private long startTime;
    private long startNanos;
    private boolean useAudioClock;

    /** Loop preview playback at end. */
    public boolean loop;

    Playback(final EditorState state) {
        this.state = state;
        final ZenreRex mc = ZenreRex.get();
        // The project supplier gives null when no session is open, and each media lookup gives
        // null until that file's audio is ready.
        this.audio = new AudioPlayer(() -> {
            final EditorSession s = state.session();
            return s == null ? null : s.project();
        }, m -> mc.audio() == null ? null : mc.audio().getIfReady(m.file()));
    }

    public boolean playing() { return playing; }

    public double speed() { return speed; }

    public void toggle() {
        if (playing) {
            stop();
        } else {
            play(1.0);
        }
    }

    public void play(final double spd) {
        final EditorSession s = state.session();
        if (s == null) return;
        final Project p = s.project();
        final long end = playEnd(p);
        // Start (or restart) from the playhead; rewind at the end.
        if (spd > 0 && s.playhead() >= end - Time.frameDuration(p.settings.fps)) {
            s.setPlayhead(playStart(p));
        }
        speed = spd;
        playing = true;
        startTime = s.playhead();
        startNanos = System.nanoTime();
        // Float tolerance: shuttle speeds like 2.0 or -1.0 fall through to the wall clock and
        // silence the audio.
        useAudioClock = Math.abs(spd - 1.0) < 1e-9;

        audio.setMasterVolume(ZenreRex.get().config.previewVolume);
        if (useAudioClock) {
            audio.play(startTime, end);
        } else {
            audio.stop();
        }
    }

    public void stop() {
        playing = false;
        audio.stop();
        final EditorSession s = state.session();
        // Clock times fall between frames, so stopping snaps the playhead to a frame boundary.
        if (s != null) s.setPlayhead(Time.snapToFrame(s.playhead(), s.project().settings.fps));
    }

    /** Shuttle control: -1 reverse, 0 stop, +1 forward, doubling to ±8x. */
    public void shuttle(final int dir) {
        if (dir == 0) {
            stop();
            return;
        }
        // Repeating the current direction doubles the speed, e.g. 1 → 2 → 4 → 8, then it stays at
        // 8. Reversing at 2.0 restarts at -1.0.
        final double next = playing && Math.signum(speed) == dir
                ? Math.max(-8.0, Math.min(8.0, speed * 2.0)) : dir;
        play(next);
    }

    /** The in point when set, else the start of the timeline. */
    private long playStart(final Project p) {
        return p.inPoint >= 0 ? p.inPoint : 0L;
    }

    private long playEnd(final Project p) {
        final long d = p.duration();
        // With an out point set, playback ends there. Otherwise it ends at the duration, but never
        // earlier than one frame.
        if (p.outPoint > 0) return Math.min(p.outPoint, Math.max(d, p.outPoint));
        return Math.max(d, Time.frameDuration(p.settings.fps));
    }

    /** Advance the playhead along the playback clock. */
    public void update() {
        if (!playing) return;
        final EditorSession s = state.session();
        if (s == null) {
            stop();
            return;
        }
        final Project p = s.project();
        final long end = playEnd(p);

        final long t;
        if (useAudioClock) {
            t = audio.positionTime();
        } else {
            // Elapsed seconds times the signed speed, e.g. 0.5 s at -2x moves back 1 s.
            final double secs = (System.nanoTime() - startNanos) / 1e9 * speed;
            t = startTime + Time.ofSeconds(secs);
        }

        if (t >= end && speed > 0) {
            if (loop) {
                s.setPlayhead(playStart(p));
                // play() resets both clock bases, so looping restarts timing from the in point.
                play(speed);
                return;
            }
            s.setPlayhead(end);
            stop();
        } else if (t <= 0 && speed < 0) {
            s.setPlayhead(0);
            stop();
        } else {
            s.setPlayhead(t);
        }
    }

    public void close() {
        audio.close();
    }
}
