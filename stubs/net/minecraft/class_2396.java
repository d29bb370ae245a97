// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A particle type. */
public abstract class class_2396<T extends class_2394> {
}
