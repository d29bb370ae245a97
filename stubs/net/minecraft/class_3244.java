// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A server player's network handler (selftest only). */
public class class_3244 {
    public void method_14363(double x, double y, double z, float yaw, float pitch) {
    }
}
