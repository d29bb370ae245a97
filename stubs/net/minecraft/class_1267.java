// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Difficulty. */
public enum class_1267 {
    field_5801
}
