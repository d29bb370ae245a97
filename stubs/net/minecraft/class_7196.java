// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Opens worlds (selftest only). */
public class class_7196 {
    public void method_57784(String levelName, Runnable onCancel) {
    }
}
