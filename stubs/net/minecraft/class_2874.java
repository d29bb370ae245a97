// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A dimension type. */
public record class_2874(boolean comp_642, float comp_656) {}
