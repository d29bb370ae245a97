// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Set;

/** A tag key; the stand-in's tags hold their members themselves. */
public class class_6862<T> {
    final Set<T> values;

    @SafeVarargs
    class_6862(T... values) {
        this.values = Set.of(values);
    }
}
