/*
 * Runs one export on whichever thread calls run, while other threads poll the volatile state,
 * progress and message fields and may call cancel at any time. run validates the settings, mixes
 * audio to a temporary raw float file, then starts an FFmpeg process that reads raw frames from
 * stdin and that file. renderFrames composites each frame and passes its bytes through a small
 * queue to a writer thread feeding stdin. run then waits for the encoder and checks the output
 * with ffprobe. Cancellation is a flag checked between steps plus a forced kill of the process;
 * the temporary audio file is deleted on every path.
 */
package dev.zenrerex.core.export;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zenrerex.core.audio.AudioMixer;
import dev.zenrerex.core.media.AudioCache;
import dev.zenrerex.core.media.FFmpeg;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.Track;
import dev.zenrerex.core.render.Compositor;
import dev.zenrerex.core.render.FrameSources;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Renders the project to a file, entirely off the render thread.
 *
 * The pipeline:
 *   1. Pre-mix all timeline audio to an f32le temp file, streamed block by block so a long
 *      project never holds its whole mix in RAM.
 *   2. Spawn FFmpeg with rawvideo on stdin + the audio file, bounded queue to a writer
 *      thread so frame rendering and encoding overlap.
 *   3. Validate the result with ffprobe (video stream, resolution, duration, audio presence).
 *   4. On failure or cancel, the partial file is deleted.
 */
public final class ExportJob implements Runnable {

    /**
     * PREPARING to VALIDATING follow the order run goes through; DONE, FAILED and CANCELLED are
     * the terminal states finished() tests for. PREPARING is only the initial value and is never
     * set again.
     */
    public enum State { PREPARING, MIXING_AUDIO, RENDERING, FINALIZING, VALIDATING, DONE, FAILED, CANCELLED }

    /**
     * May be null; prepare turns that into a user-facing error instead of a NullPointerException
     * later.
     */
    private final FFmpeg ff;
    private final Project project;          // snapshot
    private final ExportSettings settings;
    private final FrameSources sources;
    private final AudioCache audio;
    private final Path tempDir;

    /**
     * Written only by the thread running run and read by polling threads; each field is read on
     * its own, so framesDone and totalFrames may come from slightly different moments.
     */
    private volatile State state = State.PREPARING;
    private volatile String message = "";
    private volatile long framesDone, totalFrames;
    private volatile double audioProgress;
    private volatile long startNanos, endNanos;
    /**
     * Set by cancel from another thread and polled in run, mixAudio and renderFrames.
     */
    private volatile boolean cancel;
    /**
     * Published so cancel can kill the encoder from another thread, unblocking pipe writes and
     * waitFor.
     */
    private volatile Process process;
    private volatile String encoderUsed = "";

    public ExportJob(FFmpeg ff, Project projectSnapshot, ExportSettings settings,
                     FrameSources sources, AudioCache audio, Path tempDir) {
        this.ff = ff;
        this.project = projectSnapshot;
        this.settings = settings.copy();
        this.sources = sources;
        this.audio = audio;
        this.tempDir = tempDir;
    }

    public State state() { return state; }
    public String message() { return message; }
    public long framesDone() { return framesDone; }
    public long totalFrames() { return totalFrames; }
    public String encoder() { return encoderUsed; }
    public Path output() { return Path.of(settings.outputPath); }
    public ExportSettings settings() { return settings; }
    public boolean finished() { return state == State.DONE || state == State.FAILED || state == State.CANCELLED; }

    /**
     * Weights the stages: audio 0–5%, frames 5–95%, then a fixed 97%; e.g. 500 of 1000 frames
     * gives 0.05+0.45=0.5. FAILED and CANCELLED fall to the default of 0.
     */
    public double progress() {
        return switch (state) {
            case PREPARING -> 0;
            case MIXING_AUDIO -> 0.05 * audioProgress;
            case RENDERING -> 0.05 + 0.9 * (totalFrames == 0 ? 0 : (double) framesDone / totalFrames);
            case FINALIZING, VALIDATING -> 0.97;
            case DONE -> 1;
            default -> 0;
        };
    }

    /**
     * Returns 0 before run starts; uses endNanos once it is set, so the value freezes when the job
     * ends.
     */
    public long elapsedMillis() {
        if (startNanos == 0) return 0;
        long end = endNanos != 0 ? endNanos : System.nanoTime();
        return (end - startNanos) / 1_000_000;
    }

    /**
     * Linear extrapolation: p=0.5 after 40 s gives 40 s left. Returns -1 until progress passes 6%
     * (through audio and into the frames), and once finished.
     */
    public long etaMillis() {
        double p = progress();
        if (p <= 0.06 || finished()) return -1;
        return (long) (elapsedMillis() * (1 - p) / p);
    }

    /**
     * The flag is set before the kill so that the failure the kill causes is reported as a cancel,
     * not an error.
     */
    public void cancel() {
        cancel = true;
        Process p = this.process;
        if (p != null) p.destroyForcibly();
    }

    @Override
    public void run() {
        startNanos = System.nanoTime();
        // A missing output path is reported by prepare() instead of failing here.
        Path out = settings.outputPath != null ? Path.of(settings.outputPath) : null;
        Path audioFile = null;
        try {
            prepare(out);

            // A negative rangeStart, or a rangeEnd of zero or less, means the project's own export
            // bounds are used.
            long start = settings.rangeStart >= 0 ? settings.rangeStart : project.exportStart();
            long end = settings.rangeEnd > 0 ? settings.rangeEnd : project.exportEnd();
            if (end <= start) throw new ExportException("Nothing to export: the timeline is empty");
            long fd = Time.frameDuration(settings.fps);
            // Ceiling division: a span of 2.5 frame durations yields 3 frames; never fewer than 1.
            totalFrames = Math.max(1, (end - start + fd - 1) / fd);
            // Export duration snaps to the frame grid so audio and video lengths agree.
            long exportDur = totalFrames * fd;

            // Skips mixing entirely unless some audio clip that is not muted sits on a non-visual
            // track that is not muted.
            boolean withAudio = settings.includeAudio && hasAudio();
            if (withAudio) {
                state = State.MIXING_AUDIO;
                audioFile = tempDir.resolve("mix_" + System.nanoTime() + ".f32");
                mixAudio(audioFile, start, exportDur);
            }
            // Checked before spawning FFmpeg so a cancel during mixing starts no encoder.
            if (cancel) throw new CancelledException();

            state = State.RENDERING;
            String encoder = ExportSettings.pickEncoder(ff, settings.codec);
            if (encoder == null) throw new ExportException("No " + settings.codec.label + " encoder in this FFmpeg build");
            encoderUsed = encoder;

            // bgra matches renderFrames, which writes each ARGB int little-endian and so emits
            // bytes B,G,R,A.
            List<String> cmd = new ArrayList<>(ff.cmd(
                "-v", "error", "-y",
                "-f", "rawvideo", "-pix_fmt", "bgra",
                "-s", settings.width + "x" + settings.height,
                "-framerate", String.valueOf(settings.fps), "-i", "pipe:0"));
            // Matches mixAudio's output: little-endian f32, two interleaved channels, at the
            // mixer's rate.
            if (withAudio) cmd.addAll(List.of(
                "-f", "f32le", "-ar", String.valueOf(AudioMixer.RATE), "-ac", "2",
                "-i", audioFile.toString()));
            // Explicit maps take video only from stdin (input 0) and audio only from the mix file
            // (input 1).
            cmd.addAll(List.of("-map", "0:v:0"));
            if (withAudio) cmd.addAll(List.of("-map", "1:a:0"));
            cmd.addAll(settings.videoArgs(encoder));
            cmd.addAll(List.of("-r", String.valueOf(settings.fps)));
            if (withAudio) cmd.addAll(List.of("-c:a", settings.audioEncoder(ff), "-b:a", settings.audioBitrateKbps + "k"));
            // +faststart puts the MP4/MOV index at the front of the file; it is added for every
            // container but WebM.
            if (settings.container != ExportSettings.Container.WEBM)
                cmd.addAll(List.of("-movflags", "+faststart"));
            // Caps output at the frame-snapped duration; Locale.ROOT keeps a dot as the decimal
            // separator.
            cmd.addAll(List.of("-t", String.format(Locale.ROOT, "%.6f", Time.toSeconds(exportDur))));
            // Non-null here because prepare rejects a null or blank outputPath.
            cmd.add(out.toString());

            Log.info("Export: {}", String.join(" ", cmd));
            Process p = new ProcessBuilder(cmd).start();
            this.process = p;
            // Reads the encoder's stderr so lastError() can quote it in failure messages.
            FFmpeg.StderrTail err = new FFmpeg.StderrTail(p.getErrorStream(), 40);
            // The output goes to a file, so the process's stdout is not used and is closed.
            p.getInputStream().close();

            renderFrames(p, start, fd, err);

            if (cancel) throw new CancelledException();
            state = State.FINALIZING;
            // Once renderFrames has closed stdin, the encoder gets up to ten minutes to flush; on
            // timeout it is killed.
            if (!p.waitFor(10, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new ExportException("FFmpeg did not finish encoding in time");
            }
            // Gives the stderr reader up to 2 s to finish, so lastError includes the encoder's
            // final lines.
            err.join(2000);
            if (cancel) throw new CancelledException();   // cancelled while encoder completed: discard
            if (p.exitValue() != 0) throw new ExportException("Encoder failed: " + err.lastError());

            state = State.VALIDATING;
            validate(out, exportDur, withAudio);

            endNanos = System.nanoTime();
            state = State.DONE;
            message = "Exported " + out.getFileName() + " (" + human(Files.size(out)) + ")";
        } catch (CancelledException e) {
            endNanos = System.nanoTime();
            state = State.CANCELLED;
            message = "Export cancelled";
            // Removes a partial file; the finally block still kills the process and deletes the
            // audio mix.
            deleteQuietly(out);
        } catch (Exception e) {
            endNanos = System.nanoTime();
            // Killing the process on cancel can make pipe writes or exit checks throw, so a set
            // flag wins over the exception.
            if (cancel) { state = State.CANCELLED; message = "Export cancelled"; }
            else {
                state = State.FAILED;
                message = e instanceof ExportException ? e.getMessage() : "Export failed: " + e;
                // ExportException messages are already user-facing; anything else is logged with
                // its stack trace.
                if (!(e instanceof ExportException)) Log.error("Export failed", e);
            }
            deleteQuietly(out);
        } finally {
            Process p = this.process;
            if (p != null && p.isAlive()) p.destroyForcibly();
            if (audioFile != null) deleteQuietly(audioFile);
        }
    }

    /**
     * Runs every settings check before creating any directory, so invalid settings leave the disk
     * untouched.
     */
    private void prepare(Path out) throws Exception {
        if (ff == null) throw new ExportException("FFmpeg is not installed - set its location in ZenreRex settings");
        // Width and height must both be even and at least 16: 1920x1080 passes, 1921x1080 is
        // rejected.
        if (settings.width < 16 || settings.height < 16 || settings.width % 2 != 0 || settings.height % 2 != 0)
            throw new ExportException("Resolution must be even and at least 16x16");
        if (!ExportSettings.compatible(settings.container, settings.codec))
            throw new ExportException(settings.codec.label + " cannot be stored in " + settings.container.label);
        if (settings.outputPath == null || settings.outputPath.isBlank())
            throw new ExportException("Choose an output file");
        // The parent is null when the path has no parent directory, in which case nothing is
        // created.
        Path dir = out.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        Files.createDirectories(tempDir);
        // Warn about media used on the timeline that is offline; it still exports.
        for (MediaItem m : project.media) {
            boolean used = false;
            for (Clip c : project.allClips()) if (m.id.equals(c.mediaId)) { used = true; break; }
            if (used && m.status == MediaItem.Status.MISSING)
                Log.warn("Exporting with offline media: {}", m.name);
        }
    }

    /**
     * Returns true at the first audio clip that is not muted on an unmuted non-visual track;
     * visual tracks are skipped even if they hold audio clips.
     */
    private boolean hasAudio() {
        for (Track t : project.tracks) {
            if (t.kind.visual() || t.muted) continue;
            for (Clip c : t.clips) if (c.type == ClipType.AUDIO && !c.audio.muted) return true;
        }
        return false;
    }

    /** Stream the timeline mix to {@code file} as interleaved f32 stereo, block by block. */
    private void mixAudio(Path file, long start, long dur) throws Exception {
        long startS = Time.sampleIndex(start, AudioMixer.RATE);
        long total = Time.sampleIndex(dur, AudioMixer.RATE);
        // Each block holds 4800 stereo frames: buf has two floats per frame and bb eight bytes per
        // frame.
        int block = 4800;
        float[] buf = new float[block * 2];
        ByteBuffer bb = ByteBuffer.allocate(block * 8).order(ByteOrder.LITTLE_ENDIAN);
        AudioMixer.State st = new AudioMixer.State();
        try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(file), 1 << 20)) {
            // The last block is shorter: n is whatever remains, e.g. total 10000 gives blocks of
            // 4800, 4800 and 400.
            for (long s = 0; s < total; s += block) {
                if (cancel) throw new CancelledException();
                int n = (int) Math.min(block, total - s);
                // The same mixer State goes into every block call. The loader logs unreadable
                // media and returns null instead of failing the export.
                AudioMixer.mix(project, startS + s, n, buf, m -> {
                    try { return audio.get(m.file()); } catch (IOException ex) {
                        Log.warn("Audio unavailable for {}: {}", m.name, ex.getMessage());
                        return null;
                    }
                }, st);
                // clear resets the position to 0, so only the first n*8 bytes of the backing array
                // are written.
                bb.clear();
                for (int i = 0; i < n * 2; i++) bb.putFloat(buf[i]);
                os.write(bb.array(), 0, n * 8);
                // Uses the block's start offset, so progress stays below 1 during mixing.
                audioProgress = (double) s / total;
            }
        }
    }

    /**
     * Render frames on this thread, hand BGRA bytes to a writer thread through a bounded
     * queue (depth 3 → backpressure when the encoder falls behind, memory stays flat).
     */
    private void renderFrames(Process p, long start, long fd, FFmpeg.StderrTail err) throws Exception {
        int w = settings.width, h = settings.height;
        // Capacity 3 bounds memory to three frames; offer blocks the render loop when the encoder
        // lags.
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(3);
        // Recognised by identity, so a distinct empty array cannot clash with a real frame, which
        // always has w*h*4 bytes.
        byte[] poison = new byte[0];
        // A one-element array so the writer lambda can hand its exception back to this thread.
        Exception[] writeError = new Exception[1];
        Thread writer = new Thread(() -> {
            // Closing this stream when the loop ends gives FFmpeg end-of-input on stdin.
            try (OutputStream os = new BufferedOutputStream(p.getOutputStream(), 1 << 20)) {
                while (true) {
                    byte[] b = queue.take();
                    if (b == poison) break;
                    os.write(b);
                }
            } catch (Exception e) {
                writeError[0] = e;
            }
        }, "ZenreRex-ExportWriter");
        // Daemon so a stuck writer cannot keep the JVM alive.
        writer.setDaemon(true);
        writer.start();

        Compositor comp = new Compositor();
        boolean rendered = false;
        try {
            for (long i = 0; i < totalFrames; i++) {
                if (cancel) throw new CancelledException();
                // Stops early if the writer already failed, or if the encoder exited while the
                // writer is still running.
                if (writeError[0] != null || (!p.isAlive() && writer.isAlive()))
                    throw new ExportException("Encoder stopped: " + err.lastError());
                long t = start + i * fd;
                Compositor.Result r = comp.render(project, t, w, h, sources, true);
                byte[] bytes = new byte[w * h * 4];
                // Writing ints little-endian turns each ARGB pixel into bytes B,G,R,A, which is
                // the bgra format declared on the command line.
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(r.frame().argb, 0, w * h);
                // A timed offer lets a cancel or a dead writer end the wait instead of blocking on
                // a full queue.
                while (!queue.offer(bytes, 200, TimeUnit.MILLISECONDS)) {
                    if (cancel) throw new CancelledException();
                    if (!writer.isAlive()) throw new ExportException("Encoder stopped: " + err.lastError());
                }
                framesDone = i + 1;
            }
            rendered = true;
        } finally {
            // Always stop the writer and close the pipe, even on error - otherwise the
            // thread blocks forever on take() and leaks, and ffmpeg never sees EOF. Queued frames
            // are dropped only on error or cancel; after a finished render the end marker waits
            // behind them for as long as the writer is still taking frames.
            if (!rendered) queue.clear();
            // Retries the end marker until it is queued or the writer has died; the empty body
            // simply loops.
            while (!queue.offer(poison, 200, TimeUnit.MILLISECONDS) && writer.isAlive()) { }
            // Bounded wait: a writer that is stuck after 30 s is abandoned, and as a daemon it
            // cannot hold the JVM open.
            writer.join(30000);
        }
        // Write errors after a cancel come from killing the process, so they are not reported.
        if (writeError[0] != null && !cancel) throw new ExportException("Writing frames to the encoder failed: " + err.lastError());
    }

    private void validate(Path out, long expectedDur, boolean withAudio) throws Exception {
        // A file under 1024 bytes is treated as no output.
        if (!Files.isRegularFile(out) || Files.size(out) < 1024)
            throw new ExportException("Export produced no output file");
        // ffprobe is given 60 s to return JSON describing the container and its streams.
        FFmpeg.Result r = FFmpeg.run(ff.probeCmd("-v", "error", "-print_format", "json",
            "-show_format", "-show_streams", out.toString()), 60000);
        if (r.exit() != 0) throw new ExportException("Exported file is not readable: " + r.stderr().trim());
        JsonObject root = JsonParser.parseString(r.stdout()).getAsJsonObject();
        JsonArray streams = root.getAsJsonArray("streams");
        boolean video = false, aud = false;
        for (JsonElement e : streams) {
            JsonObject s = e.getAsJsonObject();
            String type = s.get("codec_type").getAsString();
            if (type.equals("video")) {
                video = true;
                int w = s.get("width").getAsInt(), h = s.get("height").getAsInt();
                if (w != settings.width || h != settings.height)
                    throw new ExportException("Exported video is " + w + "x" + h + ", expected " + settings.width + "x" + settings.height);
            }
            if (type.equals("audio")) aud = true;
        }
        if (!video) throw new ExportException("Exported file has no video stream");
        if (withAudio && !aud) throw new ExportException("Exported file is missing its audio stream");
        // A missing duration counts as 0 s, which fails unless the expected length is within
        // tolerance.
        double dur = root.getAsJsonObject("format").has("duration")
            ? root.getAsJsonObject("format").get("duration").getAsDouble() : 0;
        double exp = Time.toSeconds(expectedDur);
        // Tolerance is max(0.25 s, three frames) plus 2%: a 60 s export at 30 fps allows
        // 0.25+1.2=1.45 s.
        double tol = Math.max(0.25, 3.0 / settings.fps) + exp * 0.02;
        if (Math.abs(dur - exp) > tol)
            throw new ExportException(String.format(Locale.ROOT,
                "Exported duration %.2fs differs from expected %.2fs", dur, exp));
    }

    private static void deleteQuietly(Path p) { if (p == null) return; try { Files.deleteIfExists(p); } catch (Exception ignored) {} }

    /**
     * Below 1 MiB the size is shown in KB without decimals (1536 bytes → "2 KB"), otherwise in MB
     * with one decimal (5242880 → "5.0 MB").
     */
    static String human(long bytes) {
        if (bytes < 1 << 20) return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    /**
     * Its message is shown to the user unchanged as the job's message.
     */
    public static final class ExportException extends Exception {
        public ExportException(String m) { super(m); }
    }

    /**
     * Used only for control flow, routing a cancel to the CANCELLED branch of run.
     */
    private static final class CancelledException extends Exception {}
}
