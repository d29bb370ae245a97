// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

/** Registry lookups. */
public interface class_7225 {
    /** A lookup of all registries. */
    interface class_7874 {
        /** The format with these registries. */
        default <V> class_6903<V> method_57093(DynamicOps<V> ops) {
            return new class_6903<>(ops);
        }
    }
}
