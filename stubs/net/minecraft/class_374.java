// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The toast manager. */
public class class_374 {
}
