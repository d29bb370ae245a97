// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A random source. */
public interface class_5819 {
    static class_5819 method_43047() {
        return null;
    }
}
