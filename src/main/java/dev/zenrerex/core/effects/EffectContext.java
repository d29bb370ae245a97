/*
 * Per-render inputs for effects: timing, pixel scale and LUT lookup.
 */
package dev.zenrerex.core.effects;

import java.util.function.Function;

public record EffectContext(long localTime, long frameIndex, double pixelScale,
                            Function<String, Lut3D> luts) {
}
