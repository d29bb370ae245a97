// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A particle texture sheet. */
public interface class_3999 {
}
