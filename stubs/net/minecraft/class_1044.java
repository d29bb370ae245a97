// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A texture. */
public abstract class class_1044 {
}
