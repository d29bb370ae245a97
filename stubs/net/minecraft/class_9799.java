// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A buffer allocator. */
public class class_9799 {
}
