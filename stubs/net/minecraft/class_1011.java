// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.nio.file.Path;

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

    public void method_4314(Path path) {
    }

    @Override
    public void close() {
        if (field_4988 != 0) MemoryUtil.nmemFree(field_4988);
        field_4988 = 0;
    }
}
