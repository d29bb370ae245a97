// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A game version. */
public interface class_6489 {
    String method_48019();
}
