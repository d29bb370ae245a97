// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The accessibility onboarding screen. */
public class class_8032 extends class_437 {
    class_8032() {
        super(null);
    }
}
