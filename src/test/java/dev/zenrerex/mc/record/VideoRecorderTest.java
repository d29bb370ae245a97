/*
 * Opens a window, clears it to one colour and captures about a second of frames into an mp4
 * through VideoRecorder, then checks the file with ffprobe and ffmpeg. The probe must report a
 * single video stream at the window size rounded down to even, and the centre pixel of a decoded
 * frame must match the clear colour.
 */
package dev.zenrerex.mc.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.zenrerex.core.media.FFmpeg;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/** Needs a display (Xvfb): the frames come from a real GL context. */
class VideoRecorderTest {
    @Test
    void recordsTheWindowToAnMp4(@TempDir Path dir) throws Exception {
        class_1041 window = class_310.method_1551().method_22683();
        window.open("VideoRecorderTest");
        FFmpeg ff = FFmpeg.locate("", List.of());
        VideoRecorder rec = new VideoRecorder(ff, dir.resolve("clip.mp4"), 30);
        // Each pass clears, captures, then swaps, every 10 ms for one second, so each capture
        // reads the freshly cleared buffer before the swap.
        for (long end = System.nanoTime() + 1_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            GL11.glClearColor(0.2f, 0.4f, 0.8f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            rec.captureFrame();
            GLFW.glfwSwapBuffers(window.method_4490());
        }
        // The test expects finish to return null here.
        assertNull(rec.finish());

        FFmpeg.Result probe = FFmpeg.run(List.of(ff.ffprobe.toString(), "-v", "error", "-show_entries",
                "stream=codec_type,width,height", "-of", "csv=p=0", rec.output().toString()), 30_000);
        // & ~1 clears the lowest bit, so a window 855 pixels wide is expected as 854.
        assertEquals("video," + (window.method_4489() & ~1) + "," + (window.method_4506() & ~1),
                probe.stdout().trim());
        // The cleared colour arrives in the video, channels in order.
        Path png = dir.resolve("frame.png");
        FFmpeg.run(ff.cmd("-v", "error", "-i", rec.output().toString(), "-frames:v", "1", png.toString()), 30_000);
        BufferedImage frame = ImageIO.read(png.toFile());
        int rgb = frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2);
        // 0.2, 0.4 and 0.8 of 255 give 51, 102 and 204; a tolerance of 10 allows for encoding
        // loss, and red is taken from bits 16 to 23.
        assertEquals(51, rgb >> 16 & 255, 10);
        assertEquals(102, rgb >> 8 & 255, 10);
        assertEquals(204, rgb & 255, 10);
    }
}
