// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A buffer builder; keeps no vertices. */
public class class_287 implements class_4588 {
    public class_287(class_9799 allocator, class_293.class_5596 mode, class_293 format) {
    }

    public class_9801 method_60794() {
        return null;
    }

    public class_9801 method_60800() {
        return null;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    @Override
    public class_4588 method_22918(org.joml.Matrix4f matrix, float x, float y, float z) {
        return this;
    }
}
