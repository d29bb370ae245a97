// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Block tags: logs and leaves. */
public final class class_3481 {
    public static final class_6862<class_2248> field_15475 = new class_6862<>(class_2246.field_10431, class_2246.field_10436);
    public static final class_6862<class_2248> field_15503 = new class_6862<>(class_2246.field_10503);
}
