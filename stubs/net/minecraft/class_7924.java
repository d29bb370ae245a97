// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Registry keys. */
public final class class_7924 {
    public static final class_5321<class_2378<class_1959>> field_41236 = new class_5321<>(class_2960.method_60656("worldgen/biome"));
}
