// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A world. */
public abstract class class_1937 {
    public class_2680 method_8320(class_2338 pos) {
        return class_2246.field_10124.method_9564();
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return false;
    }

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return false;
    }

    public boolean method_8650(class_2338 pos, boolean move) {
        return false;
    }

    public class_2338 method_8598(class_2902.class_2903 type, class_2338 pos) {
        return pos;
    }

    public boolean method_8649(class_1297 entity) {
        return false;
    }

    /** Bottom block Y. */
    public int method_31607() {
        return -64;
    }

    public class_2338 method_43126() {
        return new class_2338(0, 64, 0);
    }
}
