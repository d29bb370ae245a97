// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** An emitter particle. */
public class class_733 extends class_703 {
}
