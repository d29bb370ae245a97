// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Uploads built buffers. */
public final class class_286 {
    public static void method_43433(class_9801 buffer) {
    }
}
