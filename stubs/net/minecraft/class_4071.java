// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** An overlay. */
public abstract class class_4071 {
}
