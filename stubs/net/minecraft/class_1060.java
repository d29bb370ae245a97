// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The texture manager; keeps nothing. */
public class class_1060 {
    public void method_4615(class_2960 id) {
    }

    public void method_4616(class_2960 id, class_1044 texture) {
    }

    public void method_22813(class_2960 id) {
    }
}
