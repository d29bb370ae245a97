// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A framebuffer of a given size. */
public class class_6367 extends class_276 {
    public class_6367(int width, int height, boolean depth, boolean mac) {
    }
}
