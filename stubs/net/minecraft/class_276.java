// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A framebuffer. */
public abstract class class_276 {
    public int field_1476;

    public void method_1230(boolean getError) {
    }

    public void method_1235(boolean setViewport) {
    }

    public void method_1236(float r, float g, float b, float a) {
    }

    public void method_1238() {
    }
}
