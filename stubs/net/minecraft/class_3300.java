// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Optional;

/** The resource manager. */
@FunctionalInterface
public interface class_3300 {
    Optional<class_3298> method_14486(class_2960 id);
}
