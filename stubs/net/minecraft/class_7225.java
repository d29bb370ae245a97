// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Registry lookups. */
public interface class_7225 {
    /** A lookup of all registries. */
    interface class_7874 {
    }
}
