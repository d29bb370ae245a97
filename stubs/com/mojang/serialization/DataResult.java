// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls, of the game's DataFixerUpper.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

/** A result, or the error that prevented it. */
public final class DataResult<R> {
    private final R result;
    private final Supplier<String> error;

    private DataResult(R result, Supplier<String> error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return Optional.ofNullable(result);
    }
}
