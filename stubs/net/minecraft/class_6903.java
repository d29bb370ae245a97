// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

/** A format for codecs that can also reach the registries. */
public final class class_6903<T> implements DynamicOps<T> {
    final DynamicOps<T> delegate;

    class_6903(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }
}
