// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.io.File;

/** Utilities: the operating system, whose open() does nothing here. */
public final class class_156 {
    public static class_158 method_668() {
        return class_158.LINUX;
    }

    /** The operating system. */
    public enum class_158 {
        LINUX;

        public void method_672(File file) {
        }
    }
}
