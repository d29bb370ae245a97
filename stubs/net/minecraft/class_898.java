// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Renders entities; the stand-in draws nothing. */
public class class_898 {
    public void method_3941(class_1937 world, class_4184 camera, class_1297 target) {
    }

    public void method_3948(boolean shadows) {
    }

    public void method_3954(class_1297 entity, double x, double y, double z, float yaw, float tickDelta,
                            class_4587 matrices, class_4597 consumers, int light) {
    }
}
