// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** An item stack; the stand-in has only the empty one. */
public final class class_1799 {
    static final class_1799 EMPTY = new class_1799();

    private class_1799() {
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a == b;
    }

    public boolean method_7960() {
        return this == EMPTY;
    }

    public class_1799 method_7972() {
        return this;
    }
}
