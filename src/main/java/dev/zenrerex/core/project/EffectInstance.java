/*
 * Describes one effect as a type id, an enabled flag, animated numeric parameters and fixed string
 * parameters. param reads a curve at a time with a fallback, and copy rebuilds both maps.
 */
package dev.zenrerex.core.project;

import dev.zenrerex.core.keyframe.AnimatedValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** An effect applied to a clip. Parameters are keyframable. */
public final class EffectInstance {
    public String id = UUID.randomUUID().toString();
    public String type;                    // registered effect id
    public boolean enabled = true;
    public Map<String, AnimatedValue> params = new LinkedHashMap<>();
    /** String params, not animatable. */
    public Map<String, String> strings = new LinkedHashMap<>();

    public EffectInstance() {
    }

    public EffectInstance(String type) { this.type = type; }

    /**
     * Returns def when the name has no curve; otherwise it returns the curve's value at t.
     */
    public double param(String name, long t, double def) {
        AnimatedValue v = params.get(name);
        return v == null ? def : v.at(t);
    }

    public EffectInstance copy() {
        EffectInstance e = new EffectInstance(type);
        e.enabled = enabled;
        params.forEach((k, v) -> e.params.put(k, v.copy()));
        e.strings.putAll(strings);
        return e;
    }
}
