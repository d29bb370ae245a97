// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Render layers of blocks and fluids. */
public final class class_4696 {
    public static class_1921 method_23679(class_2680 state) {
        return class_1921.method_23577();
    }

    public static class_1921 method_23680(class_3610 fluid) {
        return class_1921.method_23583();
    }
}
