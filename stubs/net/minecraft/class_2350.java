// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The six directions. */
public enum class_2350 {
    field_11033, field_11036, field_11043, field_11035, field_11039, field_11034
}
