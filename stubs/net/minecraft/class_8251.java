// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A vertex sorter. */
public interface class_8251 {
    class_8251 field_43360 = new class_8251() {};

    static class_8251 method_49906(float x, float y, float z) {
        return field_43360;
    }
}
