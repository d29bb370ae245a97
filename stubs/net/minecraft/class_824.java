// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Renders block entities; the stand-in has no renderers. */
public class class_824 {
    public void method_3549(class_1937 world, class_4184 camera, class_239 target) {
    }

    public <E extends class_2586> class_827<E> method_3550(E blockEntity) {
        return null;
    }
}
