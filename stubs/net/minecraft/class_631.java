// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The client chunk manager: the loaded chunks by position. */
public class class_631 {
    final Map<class_1923, class_2818> loaded = new HashMap<>();

    /** The loaded chunk, or null. */
    public class_2818 method_12126(int cx, int cz, boolean create) {
        return loaded.get(new class_1923(cx, cz));
    }
}
