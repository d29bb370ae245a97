// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Entity poses. */
public enum class_4050 {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, CROUCHING, DYING
}
