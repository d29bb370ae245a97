// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A light array of 2048 bytes. */
public class class_2804 {
    private final byte[] data = new byte[2048];

    public byte[] method_12137() {
        return data;
    }
}
