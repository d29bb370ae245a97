// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A block entity. */
public abstract class class_2586 {
    public static class_2586 method_11005(class_2338 pos, class_2680 state, class_2487 nbt, class_7225.class_7874 registries) {
        return null;
    }

    public class_2680 method_11010() {
        return null;
    }

    public class_2338 method_11016() {
        return null;
    }

    public class_2487 method_38242(class_7225.class_7874 registries) {
        return new class_2487();
    }
}
