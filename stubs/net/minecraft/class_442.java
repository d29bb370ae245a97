// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The title screen. */
public class class_442 extends class_437 {
    public class_442() {
        super(null);
    }
}
