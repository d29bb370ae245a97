// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A biome; the stand-in has plains only. */
public final class class_1959 {
    static final class_2370<class_1959> REGISTRY = new class_2370<>(null);
    static final class_6880<class_1959> PLAINS;

    static {
        REGISTRY.add("plains", new class_1959());
        PLAINS = REGISTRY.method_55841(class_2960.method_60656("plains")).orElseThrow();
    }
}
