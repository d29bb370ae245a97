// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** An axis-aligned box. */
public class class_238 {
    public class_238(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
