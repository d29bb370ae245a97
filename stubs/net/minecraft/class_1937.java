// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A world: its blocks live in the chunks it has loaded (none unless a subclass has some). */
public abstract class class_1937 {
    /** The loaded chunk, or null. */
    public class_2818 method_8497(int cx, int cz) {
        return null;
    }

    /** The state at the position; air outside loaded chunks. */
    public class_2680 method_8320(class_2338 pos) {
        class_2818 chunk = method_8497(pos.x >> 4, pos.z >> 4);
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.method_8320(pos);
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    /** Sets the state in a loaded chunk; true when it changed. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2818 chunk = method_8497(pos.x >> 4, pos.z >> 4);
        return chunk != null && chunk.method_12010(pos, state, false) != null;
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
