// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A shader uniform. */
public class class_284 {
    public void method_1249(float x, float y, float z) {
    }

    public void method_1300() {
    }
}
