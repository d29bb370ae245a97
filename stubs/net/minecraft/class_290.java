// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Vertex formats. */
public final class class_290 {
    public static final class_293 field_1585 = new class_293();
    public static final class_293 field_1590 = new class_293();
}
