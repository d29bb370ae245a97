// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The client world: its chunks and entities (none until added), the overworld's shape. */
public class class_638 extends class_1937 {
    private static final class_5321<class_1937> OVERWORLD = new class_5321<>(class_2960.method_60656("overworld"));
    final class_631 chunks = new class_631();
    final List<class_1297> entities = new ArrayList<>();
    private final class_2874 dimension = new class_2874(true, 0f);
    private final class_3568 light = new class_3568();
    private final class_5455 registries = new class_5455() {
        @Override
        public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
            return new class_2378<>() {
                @Override
                public class_2960 method_10221(E value) {
                    return null;
                }

                @Override
                public Optional<class_6880<E>> method_55841(class_2960 id) {
                    return Optional.empty();
                }
            };
        }
    };

    public class_631 method_2935() {
        return chunks;
    }

    public class_2586 method_8321(class_2338 pos) {
        return null;
    }

    public float method_8430(float delta) {
        return 0;
    }

    public float method_8478(float delta) {
        return 0;
    }

    public long method_8510() {
        return 0;
    }

    public long method_8532() {
        return 0;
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
        return null;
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

    /** World height. */
    public int method_31605() {
        return 384;
    }
}
