// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import org.joml.Matrix4f;

/** A vertex consumer. */
public interface class_4588 {
    class_4588 method_22913(float u, float v);

    class_4588 method_22918(Matrix4f matrix, float x, float y, float z);
}
