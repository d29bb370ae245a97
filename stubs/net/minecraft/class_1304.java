// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Equipment slots. */
public enum class_1304 {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY
}
