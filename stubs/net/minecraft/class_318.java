// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Screenshots; the stand-in takes none. */
public final class class_318 {
    public static class_1011 method_1663(class_276 framebuffer) {
        return null;
    }
}
