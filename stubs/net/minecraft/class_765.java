// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The lightmap (a mixin target). */
public class class_765 {
    public static int method_23687(int block, int sky) {
        return 0;
    }
}
