// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import org.joml.Matrix4f;

/** A shader program. */
public class class_5944 {
    public class_284 field_29482;

    public void method_34585() {
    }

    public void method_34586() {
    }

    public void method_60897(class_293.class_5596 mode, Matrix4f view, Matrix4f projection, class_1041 window) {
    }
}
