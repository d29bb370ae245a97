// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A block entity update packet. */
public class class_2622 {
    public class_2338 method_11293() {
        return null;
    }
}
