// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Optional;

/** The built-in registries. */
public final class class_7923 {
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>() {
        @Override
        public class_2960 method_10221(class_1299<?> type) {
            return type.id;
        }

        @Override
        public Optional<class_6880<class_1299<?>>> method_55841(class_2960 id) {
            return Optional.empty();
        }
    };
}
