// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A block: its properties, its states (one instance per combination) and its default state. */
public class class_2248 {
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    private final class_2680 defaultState;

    public class_2248(class_2769<?>... properties) {
        Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (class_2769<?> p : properties) values.put(p, p.values.get(0));
        defaultState = state(values);
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    /** The state with these property values. */
    synchronized class_2680 state(Map<class_2769<?>, Comparable<?>> values) {
        class_2680 s = states.get(values);
        if (s == null) {
            s = new class_2680(this, Collections.unmodifiableMap(new LinkedHashMap<>(values)));
            states.put(s.method_11656(), s);
        }
        return s;
    }
}
