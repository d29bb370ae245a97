// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** An explosion packet. */
public class class_2664 {
    public double method_11475() {
        return 0;
    }

    public float method_11476() {
        return 0;
    }

    public double method_11477() {
        return 0;
    }

    public double method_11478() {
        return 0;
    }
}
