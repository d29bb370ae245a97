// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A texture backed by a native image of its size. */
public class class_1043 extends class_1044 {
    private final class_1011 image;

    public class_1043(int width, int height, boolean clear) {
        image = new class_1011(width, height);
    }

    public void method_4524() {
    }

    public class_1011 method_4525() {
        return image;
    }
}
