// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Maths helpers. */
public final class class_3532 {
    /** The fractional part, d - floor(d). */
    public static double method_15385(double d) {
        return d - Math.floor(d);
    }
}
