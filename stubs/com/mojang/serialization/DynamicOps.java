// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls, of the game's DataFixerUpper.
package com.mojang.serialization;

/** A data format that codecs write to and read from. */
public interface DynamicOps<T> {
}
