// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A GPU vertex buffer. */
public class class_291 implements AutoCloseable {
    public class_291(class_8555 usage) {
    }

    public static void method_1354() {
    }

    public void method_1352(class_9801 buffer) {
    }

    public void method_1353() {
    }

    public void method_35665() {
    }

    @Override
    public void close() {
    }

    /** Buffer usage. */
    public enum class_8555 {
        field_44793
    }
}
