// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The game renderer: the camera the recorder reads. */
public class class_757 {
    private final class_4184 camera = new class_4184();
    private final class_765 lightmap = new class_765();

    public static class_5944 method_34542() {
        return null;
    }

    public class_4184 method_19418() {
        return camera;
    }

    public class_765 method_22974() {
        return lightmap;
    }
}
