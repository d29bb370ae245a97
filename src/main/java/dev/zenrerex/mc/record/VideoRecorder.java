package dev.zenrerex.mc.record;

import com.mojang.blaze3d.platform.GlStateManager;
import dev.zenrerex.core.export.ExportSettings;
import dev.zenrerex.core.media.FFmpeg;
import dev.zenrerex.core.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Records the game screen to an MP4: ffmpeg reads raw BGRA frames from stdin, as in ExportJob.
 * Frames are read from the main framebuffer on the render thread and written by a writer thread.
 */
public final class VideoRecorder {
    private final Path out;
    private final int fps, w, h;
    private final Process process;
    private final FFmpeg.StderrTail err;
    private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(3);
    private final byte[] poison = new byte[0];
    private final Thread writer;
    private final long startNanos = System.nanoTime();
    private volatile String error;
    private volatile long frames;
    private long dropped;

    /** Starts ffmpeg at the window's current framebuffer size, cut to even numbers. */
    public VideoRecorder(FFmpeg ff, Path out, int fps) throws IOException {
        if (ff == null) throw new IOException("FFmpeg is not installed");
        this.out = out;
        this.fps = Math.max(1, fps);
        class_1041 win = class_310.method_1551().method_22683();
        this.w = win.method_4489() & ~1;
        this.h = win.method_4506() & ~1;
        ExportSettings s = new ExportSettings();
        s.width = w;
        s.height = h;
        s.fps = this.fps;
        s.quality = ExportSettings.Quality.MEDIUM;
        String encoder = ExportSettings.pickEncoder(ff, s.codec);
        if (encoder == null) throw new IOException("No H.264 encoder in this FFmpeg build");
        Files.createDirectories(out.toAbsolutePath().getParent());
        List<String> cmd = new ArrayList<>(ff.cmd("-v", "error", "-y",
                "-f", "rawvideo", "-pix_fmt", "bgra", "-s", w + "x" + h,
                "-framerate", String.valueOf(this.fps), "-i", "pipe:0"));
        List<String> args = s.videoArgs(encoder);
        // Live capture has to keep up with the game, so x264/x265 take a faster preset.
        Collections.replaceAll(args, "medium", "veryfast");
        cmd.addAll(args);
        cmd.addAll(List.of("-movflags", "+faststart", out.toString()));
        process = new ProcessBuilder(cmd).start();
        err = new FFmpeg.StderrTail(process.getErrorStream(), 40);
        process.getInputStream().close();
        writer = new Thread(() -> {
            try (OutputStream os = new BufferedOutputStream(process.getOutputStream(), 1 << 20)) {
                while (true) {
                    byte[] b = queue.take();
                    if (b == poison) break;
                    os.write(b);
                }
            } catch (Exception e) {
                if (error == null) error = "Writing frames failed: " + e.getMessage() + " " + err.lastError();
            }
        }, "ZenreRex-VideoWriter");
        writer.setDaemon(true);
        writer.start();
    }

    public Path output() {
        return out;
    }

    public long frames() {
        return frames;
    }

    /** Whether ffmpeg died or a frame could not be written. */
    public boolean failed() {
        if (error == null && !process.isAlive())
            error = "FFmpeg stopped: " + err.lastError();
        return error != null;
    }

    public String error() {
        return error;
    }

    /**
     * Render thread, once per frame: reads the main framebuffer when the next video frame is due.
     * A frame that finds the writer behind is dropped rather than stalling the game.
     */
    public void captureFrame() {
        if (error != null) return;
        long due = (System.nanoTime() - startNanos) * fps / 1_000_000_000L + 1;
        if (frames >= due) return;
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, class_310.method_1551().method_1522().field_1476);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        ByteBuffer px = MemoryUtil.memAlloc(w * h * 4);
        byte[] bytes = new byte[w * h * 4];
        try {
            GL11.glReadPixels(0, 0, w, h, GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, px);
            // GL rows run bottom-up.
            for (int y = 0; y < h; y++) px.get((h - 1 - y) * w * 4, bytes, y * w * 4, w * 4);
        } finally {
            MemoryUtil.memFree(px);
        }
        // Frames missed while the game stalled repeat this one, so the video keeps wall-clock time.
        while (frames < due) {
            if (!queue.offer(bytes)) {
                dropped++;
                return;
            }
            frames++;
        }
    }

    /** Ends the video; null on success, otherwise the error. */
    public String finish() {
        try {
            queue.put(poison);
            writer.join(30000);
            if (!process.waitFor(2, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                return "FFmpeg did not finish in time";
            }
            err.join(2000);
            if (error != null) return error;
            if (process.exitValue() != 0) return "FFmpeg failed: " + err.lastError();
            if (frames == 0) return "No frames were captured";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "Interrupted";
        }
        Log.info("Video saved: {} ({} frames, {} dropped)", out, frames, dropped);
        return null;
    }

    /** Kills ffmpeg and deletes the partial file. */
    public void abort() {
        queue.clear();
        queue.offer(poison);
        process.destroyForcibly();
        try {
            process.waitFor(5, TimeUnit.SECONDS);
            Files.deleteIfExists(out);
        } catch (Exception ignored) {
        }
    }
}
