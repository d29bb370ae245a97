// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** A registry of values by id, with an optional default for unknown ids. */
public class class_2370<T> implements class_2378<T> {
    private final Map<class_2960, T> byId = new HashMap<>();
    private final Map<T, class_2960> ids = new HashMap<>();
    private final class_2960 defaultId;

    class_2370(String defaultPath) {
        defaultId = defaultPath == null ? null : class_2960.method_60656(defaultPath);
    }

    /** Stand-in: registers the value as minecraft:path. */
    synchronized <V extends T> V add(String path, V value) {
        class_2960 id = class_2960.method_60656(path);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    @Override
    public synchronized class_2960 method_10221(T value) {
        return ids.get(value);
    }

    @Override
    public synchronized T method_10223(class_2960 id) {
        T value = byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    @Override
    public synchronized Optional<class_6880<T>> method_55841(class_2960 id) {
        T value = byId.get(id);
        return value == null ? Optional.empty() : Optional.of(new Entry<>(value, new class_5321<>(id)));
    }

    private record Entry<T>(T comp_349, class_5321<T> key) implements class_6880<T> {
        @Override
        public Optional<class_5321<T>> method_40230() {
            return Optional.of(key);
        }
    }
}
