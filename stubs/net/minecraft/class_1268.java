// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Hands. */
public enum class_1268 {
    MAIN_HAND, OFF_HAND
}
