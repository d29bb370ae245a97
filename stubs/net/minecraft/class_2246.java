// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Blocks; each has one default state. */
public final class class_2246 {
    public static final class_2248 field_10124 = new class_2248();
    public static final class_2248 field_9975 = new class_2248();
    public static final class_2248 field_10034 = new class_2248();
    public static final class_2248 field_10056 = new class_2248();
    public static final class_2248 field_10075 = new class_2248();
    public static final class_2248 field_10102 = new class_2248();
    public static final class_2248 field_10161 = new class_2248();
    public static final class_2248 field_10171 = new class_2248();
    public static final class_2248 field_10201 = new class_2248();
    public static final class_2248 field_10205 = new class_2248();
    public static final class_2248 field_10219 = new class_2248();
    public static final class_2248 field_10255 = new class_2248();
    public static final class_2248 field_10285 = new class_2248();
    public static final class_2248 field_10336 = new class_2248();
    public static final class_2248 field_10340 = new class_2248();
    public static final class_2248 field_10375 = new class_2248();
    public static final class_2248 field_10382 = new class_2248();
    public static final class_2248 field_10431 = new class_2248();
    public static final class_2248 field_10436 = new class_2248();
    public static final class_2248 field_10445 = new class_2248();
    public static final class_2248 field_10503 = new class_2248();
    public static final class_2248 field_10563 = new class_2248();
    public static final class_2248 field_10566 = new class_2248();
    public static final class_2248 field_16541 = new class_2248();
}
