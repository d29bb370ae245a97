/*
 * Serves block, fluid, light, shading and biome-tint queries over a recorded replay world so it
 * can be rendered like a live one. Block lookups take the local id from world.blockAt and pass it
 * through state(), which decodes the scene's string-table entry once and caches it in a growing
 * array. Light values come straight from world.light. Biome tint resolves a section's biome id,
 * borrowing one from lower sections if needed, then maps the name through the client world's biome
 * registry with a per-view cache. The lighting provider and the biome registry both come from the
 * client's current world, so those queries yield null without one.
 */
package dev.zenrerex.mc.replay;

import dev.zenrerex.core.replay.ReplayFormat;
import dev.zenrerex.core.replay.ReplayWorld;
import dev.zenrerex.core.replay.SectionData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1920;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_6539;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/** Block view over a replay world; decodes block states from the scene's string table on demand. */
public final class ReplayBlockView implements class_1920 {
    private final ReplayScene scene;
    private final ReplayWorld world;
    /**
     * Decode cache indexed by local id; a null slot means not yet decoded. It starts at 256
     * entries and only grows.
     */
    private class_2680[] states = new class_2680[256];
    /**
     * Biome holders keyed by string-table id; computeIfAbsent stores nothing when the lookup
     * returns null, so a failed lookup is retried on the next call.
     */
    private final Map<Integer, class_6880<class_1959>> biomes = new HashMap<>();

    ReplayBlockView(ReplayScene scene) {
        this.scene = scene;
        this.world = scene.world;
    }

    /** The scene's lazy block-state decode table (local id → block state), grown on demand. */
    class_2680 state(int id) {
        // Negative ids resolve to the default state of class_2246.field_10124 and are never
        // cached.
        if (id < 0) return class_2246.field_10124.method_9564();
        if (id >= states.length) {
            // Grows to at least id + 1, otherwise doubles: at length 256, id 300 gives 512, while
            // id 1000 gives 1001.
            class_2680[] bigger = new class_2680[Math.max(id + 1, states.length * 2)];
            System.arraycopy(states, 0, bigger, 0, states.length);
            states = bigger;
        }
        class_2680 s = states[id];
        // Each id is parsed at most once; later calls return the cached state.
        if (s == null) { s = McCodec.parseState(scene.data.str(id)); states[id] = s; }
        return s;
    }

    @Override public class_2680 method_8320(class_2338 pos) {
        return state(world.blockAt(pos.method_10263(), pos.method_10264(), pos.method_10260()));
    }
    @Override public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }
    @Override public @Nullable class_2586 method_8321(class_2338 pos) { return scene.blockEntityAt(pos); }

    @Override public int method_31605() { return scene.data.meta.height; }
    @Override public int method_31607() { return scene.data.meta.bottomY; }

    /** Directional face shading; darkened scenes use flatter top/bottom shading. */
    @Override public float method_24852(class_2350 direction, boolean shaded) {
        boolean dark = scene.data.meta.darkened;
        // Unshaded faces get full brightness, or 0.9 in a darkened scene.
        if (!shaded) return dark ? 0.9f : 1.0f;
        // Darkened scenes only change the first two cases to 0.9; the four remaining directions
        // always get 0.8 or 0.6.
        return switch (direction) {
            case field_11033 -> dark ? 0.9f : 0.5f;
            case field_11036 -> dark ? 0.9f : 1.0f;
            case field_11043, field_11035 -> 0.8f;
            case field_11039, field_11034 -> 0.6f;
        };
    }

    @Override public class_3568 method_22336() {
        var client = class_310.method_1551();
        // Borrowed from the client's current world; null while no world is loaded.
        return client.field_1687 != null ? client.field_1687.method_22336() : null;
    }

    /** Light of the requested channel only, sky or block. */
    @Override public int method_8314(class_1944 type, class_2338 pos) {
        // The final flag is true only for class_1944.field_9284, which picks the sky channel.
        return world.light(pos.method_10263(), pos.method_10264(), pos.method_10260(), type == class_1944.field_9284);
    }

    /** Sky light reduced by @p ambientDarkness, or block light if that is brighter. */
    @Override public int method_22335(class_2338 pos, int ambientDarkness) {
        // Example: sky 15 with ambientDarkness 11 gives 4, so block light 7 wins and 7 is
        // returned.
        int sky = world.light(pos.method_10263(), pos.method_10264(), pos.method_10260(), true) - ambientDarkness;
        return Math.max(sky, world.light(pos.method_10263(), pos.method_10264(), pos.method_10260(), false));
    }

    /** Tint color from the section's biome; a fixed green when no biome is known. */
    @Override public int method_23752(class_2338 pos, class_6539 resolver) {
        class_6880<class_1959> biome = biome(pos);
        // The fixed colour is used when no biome id is found, no world is loaded, or the registry
        // has neither the named biome nor "plains".
        return biome == null ? 0xFF7FB238 : resolver.getColor(biome.comp_349(), pos.method_10263(), pos.method_10260());
    }

    private class_6880<class_1959> biome(class_2338 pos) {
        // Block coordinates shift right by 4 to get section coordinates, flooring negatives: y =
        // -1 falls in section -1.
        SectionData s = world.section(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
        int id = s == null ? -1 : s.biome;
        if (id < 0) { // borrow the nearest sampled biome below
            // Checks at most 23 sections below and stops at the first one that has a biome.
            for (int dy = 1; dy < 24 && id < 0; dy++) {
                SectionData below = world.section(pos.method_10263() >> 4, (pos.method_10264() >> 4) - dy, pos.method_10260() >> 4);
                if (below != null && below.biome >= 0) id = below.biome;
            }
        }
        if (id < 0) return null;
        final int fid = id;
        return biomes.computeIfAbsent(id, b -> {
            var client = class_310.method_1551();
            // Returning null here leaves the id uncached.
            if (client.field_1687 == null) return null;
            var reg = client.field_1687.method_30349().method_30530(class_7924.field_41236);
            var rid = class_2960.method_12829(scene.data.str(fid));
            var e = rid == null ? null : reg.method_55841(rid).orElse(null);
            // An unparseable or unregistered biome name falls back to the "plains" entry.
            return e != null ? e : reg.method_55841(class_2960.method_60656("plains")).orElse(null);
        });
    }

    /**
     * Uses the same 16-block section shift as the biome lookup.
     */
    public static long key(class_2338 p) { return ReplayFormat.sectionKey(p.method_10263() >> 4, p.method_10264() >> 4, p.method_10260() >> 4); }
}
