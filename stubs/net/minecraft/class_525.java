// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The create-world screen. */
public class class_525 extends class_437 {
    class_525() {
        super(null);
    }

    public static void method_31130(class_310 client, class_437 parent) {
    }

    public class_8100 method_48657() {
        return null;
    }
}
