// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Renders blocks; the stand-in draws nothing. */
public class class_776 {
    public void method_3352(class_2338 pos, class_1920 view, class_4588 consumer, class_2680 state, class_3610 fluid) {
    }

    public void method_3355(class_2680 state, class_2338 pos, class_1920 view, class_4587 matrices,
                            class_4588 consumer, boolean cull, class_5819 random) {
    }
}
