// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The pause screen. */
public class class_433 extends class_437 {
    class_433() {
        super(null);
    }
}
