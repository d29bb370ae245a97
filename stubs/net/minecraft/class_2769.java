// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.List;
import java.util.Optional;

/** A block state property: a name and its values, the first being the default. */
public final class class_2769<T extends Comparable<T>> {
    private final String name;
    final List<T> values;

    class_2769(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String method_11899() {
        return name;
    }

    /** The value of that name, if the property has one. */
    public Optional<T> method_11900(String value) {
        return values.stream().filter(v -> method_11901(v).equals(value)).findFirst();
    }

    public String method_11901(T value) {
        return value.toString();
    }
}
