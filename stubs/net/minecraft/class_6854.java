// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Fog shapes. */
public enum class_6854 {
    field_36351
}
