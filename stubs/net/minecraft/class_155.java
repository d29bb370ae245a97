// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Shared constants: the game version. */
public final class class_155 {
    private static final class_6489 VERSION = () -> "1.21.1";

    public static class_6489 method_16673() {
        return VERSION;
    }
}
