/*
 * Contract for effects: metadata, numeric ParamDefs, optional string params and apply. create
 * seeds an EffectInstance from the declared defaults, and p reads a value at ctx.localTime clamped
 * to its ParamDef.
 */
package dev.zenrerex.core.effects;

import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.project.EffectInstance;

import java.util.List;

public interface Effect {
    String id();

    String name();

    String category();

    String description();

    List<ParamDef> params();

    default List<String> stringParams() {
        return List.of();
    }

    Frame apply(Frame source, EffectInstance inst, EffectContext ctx);

    default double p(EffectInstance inst, EffectContext ctx, String key) {
        for (ParamDef d : params()) {
            if (d.key().equals(key))
                return d.clamp(inst.param(key, ctx.localTime(), d.def()));
        }
        // Keys not declared in params() return an unclamped value with default 0.
        return inst.param(key, ctx.localTime(), 0);
    }

    /** Create a fresh instance populated with defaults. */
    default EffectInstance create() {
        EffectInstance e = new EffectInstance(id());
        for (ParamDef d : params()) e.params.put(d.key(), AnimatedValue.of(d.def()));
        for (String s : stringParams()) e.strings.put(s, "");
        return e;
    }
}
