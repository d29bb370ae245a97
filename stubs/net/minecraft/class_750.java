// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Block buffer allocators. */
public class class_750 implements AutoCloseable {
    public class_9799 method_3154(class_1921 layer) {
        return null;
    }

    public void method_23501() {
    }

    @Override
    public void close() {
    }
}
