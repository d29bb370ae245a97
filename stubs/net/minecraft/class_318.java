// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/** Screenshots. */
public final class class_318 {
    /**
     * The framebuffer's pixels, opaque, top row first. The stand-in's framebuffers are the
     * window's, so these are the window's: the last frame, till the next one clears it.
     */
    public static class_1011 method_1663(class_276 framebuffer) {
        class_1041 window = class_310.method_1551().method_22683();
        int w = window.method_4489(), h = window.method_4506();
        class_1011 image = new class_1011(w, h);
        long rows = MemoryUtil.nmemAlloc((long) w * h * 4);
        try {
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            GL11.nglReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rows);
            // GL rows run bottom-up; RGBA bytes are the image's ABGR ints.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                image.method_4305(x, y, MemoryUtil.memGetInt(rows + ((long) (h - 1 - y) * w + x) * 4) | 0xFF000000);
            }
        } finally {
            MemoryUtil.nmemFree(rows);
        }
        return image;
    }
}
