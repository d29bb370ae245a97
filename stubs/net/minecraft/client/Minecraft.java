// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft.client;

/** The client under its Mojang name: the same object as {@code class_310.method_1551()}. */
public final class Minecraft {
    private Minecraft() {
    }

    public static net.minecraft.class_310 getInstance() {
        return net.minecraft.class_310.method_1551();
    }
}
