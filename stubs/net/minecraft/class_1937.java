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

    /** Removes the block (sets air); true when it changed. */
    public boolean method_8650(class_2338 pos, boolean move) {
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** The position above the column's top block: every block but air counts. */
    public class_2338 method_8598(class_2902.class_2903 type, class_2338 pos) {
        int y = method_31607() + method_31605();
        while (y > method_31607() && method_8320(new class_2338(pos.x, y - 1, pos.z)).method_26215()) y--;
        return new class_2338(pos.x, y, pos.z);
    }

    public boolean method_8649(class_1297 entity) {
        return false;
    }

    /** Bottom block Y. */
    public int method_31607() {
        return -64;
    }

    /** World height. */
    public int method_31605() {
        return 384;
    }

    /** The spawn position. */
    public abstract class_2338 method_43126();
}
