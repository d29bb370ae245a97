// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

/** The NBT format for codecs. */
public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();
}
