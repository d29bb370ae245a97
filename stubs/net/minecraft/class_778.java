// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The block model renderer. */
public class class_778 {
    public static void method_20544() {
    }

    public static void method_20545() {
    }
}
