// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** The window: a real GLFW window once {@link #open} ran, else only a size (handle 0). */
public final class class_1041 {
    private long handle;
    private int width = 1280;
    private int height = 720;
    private final double scale = 2;

    /**
     * Stand-in: opens a GLFW window of this size (needs a display, e.g. Xvfb) and makes its
     * OpenGL context current on the calling thread; once only.
     */
    public void open(String title) {
        if (handle != 0) return;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW cannot start (no display?)");
        handle = GLFW.glfwCreateWindow(width, height, title, 0, 0);
        if (handle == 0) throw new IllegalStateException("GLFW cannot open a window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        width = w[0];
        height = h[0];
    }

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }

    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }

    public long method_4490() {
        return handle;
    }

    public double method_4495() {
        return scale;
    }
}
