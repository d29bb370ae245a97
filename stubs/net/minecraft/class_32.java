// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.nio.file.Path;

/** Level storage (selftest only). */
public class class_32 {
    public boolean method_230(String name) {
        return false;
    }

    public Path method_19636() {
        return null;
    }
}
