// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Primed TNT. */
public class class_1541 extends class_1297 {
    public class_1541(class_1937 world, double x, double y, double z, class_1309 igniter) {
        super(class_1299.TNT);
        method_5814(x, y, z);
    }

    /** Sets the fuse; the stand-in does not tick entities, so it never burns down. */
    public void method_6967(int fuse) {
    }
}
