// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import org.joml.Matrix4f;

/** A frustum; everything is visible. */
public class class_4604 {
    public class_4604(Matrix4f view, Matrix4f projection) {
    }

    public void method_23088(double x, double y, double z) {
    }

    public boolean method_23093(class_238 box) {
        return true;
    }
}
