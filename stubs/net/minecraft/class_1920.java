// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A view of blocks for rendering. */
public interface class_1920 {
    int method_8314(class_1944 type, class_2338 pos);

    class_3610 method_8316(class_2338 pos);

    class_2680 method_8320(class_2338 pos);

    class_2586 method_8321(class_2338 pos);

    int method_22335(class_2338 pos, int ambientDarkness);

    class_3568 method_22336();

    int method_23752(class_2338 pos, class_6539 resolver);

    float method_24852(class_2350 direction, boolean shaded);

    int method_31605();

    int method_31607();
}
