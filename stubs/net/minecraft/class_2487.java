// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** An NBT compound. */
public class class_2487 {
}
