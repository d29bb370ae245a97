// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Tutorial steps. */
public enum class_1157 {
    field_5653
}
