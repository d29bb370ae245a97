// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The client world: the overworld's shape, loaded chunks, entities, noon (till the integrated
 * server sets the time of day) without rain, and registries (only the biome one has entries).
 * {@link #flat()} makes a small one to play in.
 */
public class class_638 extends class_1937 {
    private static final class_5321<class_1937> OVERWORLD = new class_5321<>(class_2960.method_60656("overworld"));
    final class_631 chunks = new class_631();
    final List<class_1297> entities = new ArrayList<>();
    long timeOfDay = 6000;
    private final class_2874 dimension = new class_2874(true, 0f);
    private final class_3568 light = new class_3568();
    private final class_5455 registries = new class_5455() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
            return (class_2378<E>) ((Object) key == class_7924.field_41236 ? class_1959.REGISTRY : new class_2370<>(null));
        }
    };

    /**
     * Stand-in: a new world of 5×5 flat chunks around the origin ({@link #flatChunk}), with a row of
     * oak logs along x and a pig standing on it.
     */
    public static class_638 flat() {
        class_638 w = new class_638();
        for (int cx = -2; cx <= 2; cx++) for (int cz = -2; cz <= 2; cz++) {
            w.chunks.loaded.put(new class_1923(cx, cz), w.flatChunk(cx, cz));
        }
        for (int x = 3; x < 6; x++) {
            w.method_8652(new class_2338(x, -60, 3), class_2246.field_10431.method_9564()
                    .method_11657(class_2741.field_12496, "x"), 3);
        }
        class_1297 pig = class_1299.field_6093.method_5883(w);
        pig.method_5814(4.5, -60, -3.5);
        w.entities.add(pig);
        return w;
    }

    /** Stand-in: a new chunk of the flat world: bedrock at y -64, dirt, grass at -61. */
    class_2818 flatChunk(int cx, int cz) {
        class_2826[] sections = new class_2826[method_31605() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new class_2826();
        class_2818 chunk = new class_2818(sections, method_31607() >> 4);
        class_2680[] layers = {class_2246.field_9987.method_9564(), class_2246.field_10566.method_9564(),
                class_2246.field_10566.method_9564(), class_2246.field_10219.method_9564()
                .method_11657(class_2741.field_12512, false)};
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int i = 0; i < layers.length; i++) {
            chunk.method_12010(new class_2338(cx * 16 + x, -64 + i, cz * 16 + z), layers[i], false);
        }
        return chunk;
    }

    /** Stand-in: the local player (offline UUID of the name) on the ground near the origin, added to the world. */
    public class_746 addPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_746 player = new class_746(new GameProfile(id, name));
        player.method_5814(0.5, -60, 0.5);
        entities.add(player);
        return player;
    }

    @Override
    public class_2818 method_8497(int cx, int cz) {
        return chunks.method_12126(cx, cz, false);
    }

    public class_631 method_2935() {
        return chunks;
    }

    public class_2586 method_8321(class_2338 pos) {
        class_2818 chunk = method_8497(pos.x >> 4, pos.z >> 4);
        return chunk == null ? null : chunk.method_12214().get(pos);
    }

    public float method_8430(float delta) {
        return 0;
    }

    public float method_8478(float delta) {
        return 0;
    }

    public long method_8510() {
        return 6000;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public class_2874 method_8597() {
        return dimension;
    }

    public Iterable<class_1297> method_18112() {
        return entities;
    }

    public class_3568 method_22336() {
        return light;
    }

    public class_6880<class_1959> method_23753(class_2338 pos) {
        return class_1959.PLAINS;
    }

    public class_5321<class_1937> method_27983() {
        return OVERWORLD;
    }

    public class_5294 method_28103() {
        return new class_5294();
    }

    public class_5455 method_30349() {
        return registries;
    }

    /** The spawn: where the player appears. */
    @Override
    public class_2338 method_43126() {
        return new class_2338(0, -60, 0);
    }
}
