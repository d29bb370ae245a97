// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Dimension effects. */
public class class_5294 {
    public boolean method_29993() {
        return false;
    }
}
