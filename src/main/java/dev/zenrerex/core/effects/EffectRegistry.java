/*
 * Built-in effect catalogue held in a static map keyed by id and filled when the class loads;
 * all() and search() follow registration order. applyChain looks up each enabled instance by its
 * type and passes the frame through apply calls in list order, so later effects see earlier
 * output.
 */
package dev.zenrerex.core.effects;

import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.project.EffectInstance;
import dev.zenrerex.core.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Built-in effect catalogue. */
public final class EffectRegistry {
    /**
     * LinkedHashMap keeps registration order; registering an id again replaces that effect but
     * keeps its original position.
     */
    private static final Map<String, Effect> EFFECTS = new LinkedHashMap<>();

    private EffectRegistry() {
    }

    static {
        register(new ColorEffects.Brightness());
        register(new ColorEffects.Contrast());
        register(new ColorEffects.Saturation());
        register(new ColorEffects.Exposure());
        register(new ColorEffects.Gamma());
        register(new ColorEffects.HueShift());
        register(new ColorEffects.ColorGrade());
        register(new ColorEffects.Lut());
        register(new FilterEffects.GaussianBlur());
        register(new FilterEffects.Sharpen());
        register(new FilterEffects.Glow());
        register(new FilterEffects.MotionBlur());
        register(new FilterEffects.Vignette());
        register(new FilterEffects.FilmGrain());
        register(new FilterEffects.ChromaticAberration());
        register(new FilterEffects.Pixelate());
    }

    public static void register(Effect e) {
        EFFECTS.put(e.id(), e);
    }

    public static Effect get(String id) {
        // Returns null for an unknown id.
        return EFFECTS.get(id);
    }

    public static Collection<Effect> all() {
        return Collections.unmodifiableCollection(EFFECTS.values());
    }

    /** Search by name, category or description; a blank query returns everything. */
    public static List<Effect> search(String q) {
        // Null or blank queries return every effect; otherwise matching is a case-insensitive
        // substring test.
        String s = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<Effect> out = new ArrayList<>();
        for (Effect e : EFFECTS.values()) {
            if (s.isEmpty()) {
                out.add(e);
                continue;
            }
            if (e.name().toLowerCase(Locale.ROOT).contains(s)
                    || e.category().toLowerCase(Locale.ROOT).contains(s)
                    || e.description().toLowerCase(Locale.ROOT).contains(s)) out.add(e);
        }
        return out;
    }

    /** Run an effect stack over a frame. */
    public static Frame applyChain(Frame f, List<EffectInstance> chain, EffectContext ctx) {
        for (EffectInstance inst : chain) {
            // Disabled instances and unknown types are skipped without logging.
            if (!inst.enabled) continue;
            Effect e = EFFECTS.get(inst.type);
            if (e == null) continue;
            // If an effect throws a RuntimeException, f is not reassigned and the failure is
            // logged, so the chain continues from the frame that was passed to the failing effect.
            try {
                f = e.apply(f, inst, ctx);
            } catch (RuntimeException ex) {
                Log.warn("Effect {} failed: {}", inst.type, ex.toString());
            }
        }
        return f;
    }
}
