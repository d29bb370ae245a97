// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A built buffer. */
public class class_9801 {
    public void method_60819(class_9799 allocator, class_8251 sorter) {
    }
}
