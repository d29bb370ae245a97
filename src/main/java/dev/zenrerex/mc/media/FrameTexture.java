package dev.zenrerex.mc.media;

import dev.zenrerex.core.image.Frame;

import java.nio.IntBuffer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.system.MemoryUtil;

/** One reusable dynamic texture, re-uploaded when the preview frame changes. */
public final class FrameTexture implements AutoCloseable {
    /**
     * The counter keeps ids distinct when several textures share a name.
     */
    private static int counter;

    private final class_2960 id;
    private class_1043 texture;
    private int width;
    private int height;

    public FrameTexture(String name) {
        // The name is lowercased and every character outside a-z, 0-9 and _ becomes _. For
        // example, "Main View" as the first texture gives "zenrerex:dynamic/main_view_0".
        id = class_2960.method_60655("zenrerex", "dynamic/" + name.toLowerCase().replaceAll("[^a-z0-9_]", "_") + "_" + counter++);
    }

    public class_2960 id() {
        return id;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean ready() {
        return texture != null;
    }

    /**
     * Upload a frame. Frame pixels are ARGB ints while the native image stores ABGR, so each
     * pixel's red and blue are swapped on the way in.
     */
    public void upload(Frame f) {
        // The native image is reallocated only when the size changes, and the old registration is
        // released first.
        if (texture == null || f.width != width || f.height != height) {
            if (texture != null) {
                class_310.method_1551().method_1531().method_4615(id);
            }
            texture = new class_1043(f.width, f.height, false);
            width = f.width;
            height = f.height;
            class_310.method_1551().method_1531().method_4616(id, texture);
        }
        class_1011 img = texture.method_4525();
        // This writes straight into the native pixel memory, sized width × height ints for the new
        // frame.
        IntBuffer dst = MemoryUtil.memIntBuffer(img.field_4988, f.width * f.height);
        int[] src = f.argb;
        for (int i = 0; i < src.length; i++) {
            int c = src[i];
            // Alpha and green stay in place while red and blue swap: 0xFF112233 becomes
            // 0xFF332211.
            dst.put(i, (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16));
        }
        // This pushes the updated pixels to the GPU.
        texture.method_4524();
    }

    @Override
    public void close() {
        if (texture != null) {
            class_310.method_1551().method_1531().method_4615(id);
            texture = null;
        }
    }
}
