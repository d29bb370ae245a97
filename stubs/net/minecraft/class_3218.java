// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The server world (selftest only). */
public class class_3218 extends class_1937 {
    public void method_27910(int clear, int rain, boolean raining, boolean thundering) {
    }

    public void method_29199(long time) {
    }
}
