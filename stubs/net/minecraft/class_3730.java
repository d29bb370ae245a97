// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Spawn reasons. */
public enum class_3730 {
    field_16462
}
