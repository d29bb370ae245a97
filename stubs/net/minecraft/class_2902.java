// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Heightmaps. */
public class class_2902 {
    /** Heightmap type. */
    public enum class_2903 {
        field_13203
    }
}
