// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** A block state: its block and property values. */
public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public Map<class_2769<?>, Comparable<?>> method_11656() {
        return values;
    }

    /** The state of the same block with the property set to the value. */
    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property.method_11899());
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return tag.values.contains(block);
    }

    public int method_26213() {
        return 0;
    }

    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    public class_2464 method_26217() {
        return class_2464.field_11458;
    }

    public class_3610 method_26227() {
        return class_3610.EMPTY;
    }

    public boolean method_27852(class_2248 block) {
        return this.block == block;
    }

    public boolean method_31709() {
        return false;
    }
}
