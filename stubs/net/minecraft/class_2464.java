// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Block render types. */
public enum class_2464 {
    field_11458
}
