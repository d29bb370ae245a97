// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Particle options. */
public interface class_2394 {
    class_2396<?> method_10295();
}
