// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Optional;

/** A registry. */
public interface class_2378<T> {
    class_2960 method_10221(T value);

    /** The value of the id, or the registry's default (null if it has none). */
    T method_10223(class_2960 id);

    Optional<class_6880<T>> method_55841(class_2960 id);
}
