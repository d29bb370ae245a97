// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Optional;

/** A registry. */
public interface class_2378<T> {
    class_2960 method_10221(T value);

    Optional<class_6880<T>> method_55841(class_2960 id);
}
