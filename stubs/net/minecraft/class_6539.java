// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Resolves a biome colour. */
public interface class_6539 {
    int getColor(class_1959 biome, double x, double z);
}
