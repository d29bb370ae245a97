// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Light types. */
public enum class_1944 {
    field_9284, field_9282
}
