// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A chunk section position. */
public class class_4076 {
    private final int x, y, z;

    private class_4076(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class_4076 method_18676(int x, int y, int z) {
        return new class_4076(x, y, z);
    }

    public class_2338 method_19768() {
        return new class_2338(x * 16 + 8, y * 16 + 8, z * 16 + 8);
    }
}
