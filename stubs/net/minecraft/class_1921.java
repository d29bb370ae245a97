// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A render layer; the five getters give the same instance every call. */
public class class_1921 {
    private static final class_1921 SOLID = new class_1921();
    private static final class_1921 CUTOUT_MIPPED = new class_1921();
    private static final class_1921 CUTOUT = new class_1921();
    private static final class_1921 TRANSLUCENT = new class_1921();
    private static final class_1921 TRIPWIRE = new class_1921();

    public static class_1921 method_23577() {
        return SOLID;
    }

    public static class_1921 method_23579() {
        return CUTOUT_MIPPED;
    }

    public static class_1921 method_23581() {
        return CUTOUT;
    }

    public static class_1921 method_23583() {
        return TRANSLUCENT;
    }

    public static class_1921 method_29997() {
        return TRIPWIRE;
    }

    public void method_23516() {
    }

    public void method_23518() {
    }
}
