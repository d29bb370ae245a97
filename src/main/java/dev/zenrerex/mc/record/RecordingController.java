/*
 * Runs one recording session at a time: start builds a VideoRecorder, a ReplayRecorder or both,
 * depending on the mode, and registers the replay one with RecordingHooks so game events reach it.
 * While the session runs, onTick advances the replay and onFrameEnd feeds frames to the video.
 * stop clears the live fields and the hook at once, then finishes both recorders on the mc.io()
 * executor. It also stores their output paths and a status message. The finishing flag refuses a
 * new start until that background save ends.
 */
package dev.zenrerex.mc.record;

import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.ui.Toasts;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;

/** Starts and stops recordings in the selected mode and keeps the result of the last one. */
public final class RecordingController {
    /**
     * Each constant carries a display label, used in the start toast and the HUD, and a help
     * sentence.
     */
    public enum Mode {
        VIDEO("Normal (video)", "Records the screen to an MP4, like OBS."),
        REPLAY("Replay (world data)", "Records the world so you can film it later from any angle."),
        HYBRID("Hybrid (both)", "Records world data and a screen video at the same time.");

        public final String label;
        public final String help;

        Mode(String label, String help) {
            this.label = label;
            this.help = help;
        }
    }

    private final ZenreRex mc;
    private ReplayRecorder replay;
    private VideoRecorder video;
    private Mode mode;
    /**
     * Wall-clock time of the last successful start; elapsedMillis uses it only while recording.
     */
    private long startMillis;

    /**
     * These are written by the background save in stop and read from other threads, hence
     * volatile.
     */
    private volatile String lastStatus = "";
    private volatile Path lastReplay;
    private volatile Path lastVideo;

    /**
     * True from the moment stop hands the recorders off until the save task's finally block runs.
     */
    private volatile boolean finishing;

    public RecordingController(ZenreRex mc) {this.mc = mc;}

    /**
     * True when at least one recorder is live. stop nulls both before saving, so this turns false
     * immediately.
     */
    public boolean recording() {return replay != null || video != null;}

    public boolean finishing() {return finishing;}

    public Mode mode() {return mode;}

    public long elapsedMillis() {
        return recording() ? System.currentTimeMillis() - startMillis : 0;
    }

    public ReplayRecorder replay() {return replay;}

    public VideoRecorder video() {return video;}

    public Path lastReplay() {return lastReplay;}

    public Path lastVideo() {return lastVideo;}

    public String lastStatus() {return lastStatus;}

    /** Returns null on success, otherwise a human readable reason it could not start. */
    public String start(Mode requested, int radius) {
        class_310 client = class_310.method_1551();
        // Checked before finishing, so a running session reports "Already recording" even while an
        // earlier save is pending.
        if (recording()) {
            return "Already recording";
        }
        if (finishing) {
            return "Still saving the previous recording";
        }
        if (client.field_1687 == null || client.field_1724 == null) {
            return "Join a world first";
        }
        if (requested != Mode.REPLAY && !mc.hasFFmpeg()) {
            return "Video recording needs FFmpeg (see Settings)";
        }
        // The same to-the-second stamp names the video file and the pending replay, so the two
        // files of a hybrid session match.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        try {
            // The video recorder is built first so that the replay metadata below can refer to its
            // file name.
            if (requested == Mode.VIDEO || requested == Mode.HYBRID) {
                Path vf = mc.recordingsDir.resolve("Video_" + stamp + ".mp4");
                video = new VideoRecorder(mc.ffmpeg(), vf, mc.config.recordVideoFps);
            }
            if (requested == Mode.REPLAY || requested == Mode.HYBRID) {
                replay = new ReplayRecorder(mc.tempDir, radius, mc.config.recordParticles, mc.config.recordSounds, requested.name());
                if (video != null) {
                    replay.meta().videoFile = video.output().getFileName().toString();
                    replay.meta().videoStartTick = 0.0;
                }
                // The hook is registered last, so events only flow once both recorders were built
                // without throwing.
                RecordingHooks.set(replay);
            }
        } catch (Exception e) {
            Log.error("Could not start recording", e);
            abort();
            return "Could not start recording: " + e.getMessage();
        }
        mode = requested;
        startMillis = System.currentTimeMillis();
        lastStatus = "Recording";
        // Read by stop to name the .mcreplay file; the stamp is fixed at start, not at stop.
        pendingName = "Replay_" + stamp;
        return null;
    }

    private String pendingName;

    /** Stops capturing at once and writes the files off the client thread. */
    public CompletableFuture<Void> stop() {
        if (!recording()) {
            return CompletableFuture.completedFuture(null);
        }
        // The recorders are taken into locals and the fields cleared, so onTick and onFrameEnd
        // stop feeding them while the async task finishes them.
        ReplayRecorder replayRec = replay;
        VideoRecorder videoRec = video;
        replay = null;
        video = null;
        RecordingHooks.set(null);
        finishing = true;
        String name = pendingName;
        return CompletableFuture.runAsync(() -> {
            StringBuilder msg = new StringBuilder();
            try {
                if (videoRec != null) {
                    // finish returns null on success or an error text; a failed video still lets
                    // the replay be saved.
                    String err = videoRec.finish();
                    if (err == null) {
                        lastVideo = videoRec.output();
                        msg.append("Video saved (").append(videoRec.frames()).append(" frames). ");
                    } else {
                        msg.append("Video failed: ").append(err).append(". ");
                    }
                }
                if (replayRec != null) {
                    Path out = mc.recordingsDir.resolve(name + ".mcreplay");
                    replayRec.finish(out);
                    lastReplay = out;
                    // Ticks are turned into seconds at 20 per second, so 600 ticks shows "30.0 s".
                    msg.append("Replay saved (").append(String.format("%.1f", replayRec.ticks() / 20.0)).append(" s).");
                }
            } catch (Exception e) {
                Log.error("Saving recording failed", e);
                msg.append("Saving failed: ").append(e.getMessage());
            } finally {
                finishing = false;
                // trim drops the trailing space left after a lone video message.
                lastStatus = msg.toString().trim();
                String status = lastStatus;
                // The toast is posted through execute rather than shown directly from the io
                // executor thread.
                class_310.method_1551().execute(() -> Toasts.show("Recording stopped", status));
            }
        }, mc.io());
    }

    public void toggle() {
        if (recording()) {
            // The returned future is not awaited; the save continues in the background.
            stop();
            return;
        }
        Mode selected;
        try {
            // An unknown or null configured mode makes valueOf throw, which falls back to REPLAY.
            selected = Mode.valueOf(mc.config.recordMode);
        } catch (Exception e) {
            selected = Mode.REPLAY;
        }
        String err = start(selected, mc.config.recordRadius);
        if (err != null) {
            Toasts.show("Cannot record", err);
        } else {
            Toasts.show("Recording started", selected.label + " - press the record key again to stop");
        }
    }

    /** Throws away a recording that failed to start properly. */
    private void abort() {
        if (replay != null) {
            replay.abort();
        }
        if (video != null) {
            video.abort();
        }
        replay = null;
        video = null;
        RecordingHooks.set(null);
    }

    public void onTick() {
        ReplayRecorder replayRec = replay;
        if (replayRec != null) {
            // A world change ends the session, and that tick is not recorded.
            if (replayRec.worldChanged()) {
                Log.info("World changed while recording; stopping");
                stop();
                return;
            }
            try {
                // A failing tick is logged and recording continues.
                replayRec.tick();
            } catch (Exception e) {
                Log.error("Replay recording tick failed", e);
            }
        }
        if (video != null && video.failed()) {
            // The error is read before stop, which clears the video field.
            String e = video.error();
            stop();
            Toasts.show("Video recording failed", e);
        }
    }

    /** Captures the finished frame into the running video, if any. */
    public void onFrameEnd() {
        VideoRecorder videoRec = video;
        if (videoRec != null) {
            videoRec.captureFrame();
        }
    }

    /** Stops a running recording and waits until its files are written. */
    public void stopAll() {
        if (recording()) {
            // Blocks the caller until both files are written or the save fails.
            stop().join();
        }
    }
}
