// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** An NBT element. */
public interface class_2520 {
}
