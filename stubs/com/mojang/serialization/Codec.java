// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls, of the game's DataFixerUpper.
package com.mojang.serialization;

/** Turns values into a format's data and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
