// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The overlay texture. */
public final class class_4608 {
    public static final int field_21444 = 0;
}
