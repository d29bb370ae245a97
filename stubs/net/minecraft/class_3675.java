// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Input constants. */
public final class class_3675 {
    /** Input type. */
    public enum class_307 {
        field_1668
    }
}
