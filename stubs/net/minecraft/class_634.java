// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The client network handler (a mixin target only). */
public class class_634 {
}
