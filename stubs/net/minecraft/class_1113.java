// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A playing sound. */
public interface class_1113 {
    class_3419 method_4774();

    class_2960 method_4775();

    double method_4778();

    double method_4779();

    float method_4781();

    float method_4782();

    double method_4784();

    boolean method_4787();
}
