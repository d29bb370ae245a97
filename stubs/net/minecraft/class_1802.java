// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Items, registered by id. */
public final class class_1802 {
    public static final class_1792 field_8162 = class_7923.field_41178.add("air", new class_1792());
    public static final class_1792 field_8802 = class_7923.field_41178.add("diamond_sword", new class_1792());
}
