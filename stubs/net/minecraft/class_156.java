// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.io.File;

/** Utilities: the operating system, whose open() only says what it was asked to open. */
public final class class_156 {
    public static class_158 method_668() {
        return class_158.LINUX;
    }

    /** The operating system. */
    public enum class_158 {
        LINUX;

        /** Stand-in: the game hands the file to the desktop; this prints it. */
        public void method_672(File file) {
            System.out.println("Open: " + file);
        }
    }
}
