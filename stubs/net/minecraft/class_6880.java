// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Optional;

/** A registry entry: its value and key. */
public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> method_40230();
}
