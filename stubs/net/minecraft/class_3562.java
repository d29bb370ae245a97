// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A view of one light layer. */
public interface class_3562 {
    class_2804 method_15544(class_4076 pos);
}
