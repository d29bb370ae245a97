// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The render tick counter. */
public interface class_9779 {
}
