// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Player abilities. */
public class class_1656 {
    public boolean field_7479;
}
