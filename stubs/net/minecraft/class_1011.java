// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

/** A native image (NativeImage): width × height RGBA pixels in real native memory. */
public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    /** Address of the pixels; public in the stand-in, as the mod writes through it. */
    public long field_4988;

    public class_1011(int width, int height) {
        this.width = width;
        this.height = height;
        field_4988 = MemoryUtil.nmemCalloc((long) width * height, 4);
        if (field_4988 == 0) throw new OutOfMemoryError("native image " + width + "x" + height);
    }

    public void method_4305(int x, int y, int color) {
        if (x < 0 || y < 0 || x >= width || y >= height || field_4988 == 0) {
            throw new IllegalArgumentException("pixel " + x + "," + y + " outside the image");
        }
        MemoryUtil.memPutInt(field_4988 + ((long) y * width + x) * 4, color);
    }

    /** Writes the image to a PNG file. */
    public void method_4314(Path path) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int c = MemoryUtil.memGetInt(field_4988 + ((long) y * width + x) * 4);
            img.setRGB(x, y, c & 0xFF00FF00 | (c & 0xFF) << 16 | c >> 16 & 0xFF);
        }
        ImageIO.write(img, "png", path.toFile());
    }

    @Override
    public void close() {
        if (field_4988 != 0) MemoryUtil.nmemFree(field_4988);
        field_4988 = 0;
    }
}
