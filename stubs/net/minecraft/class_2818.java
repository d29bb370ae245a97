// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A chunk: its sections from the bottom section up, and its block entities. */
public class class_2818 {
    private final class_2826[] sections;
    private final int bottomSection;
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    public class_2818(class_2826[] sections, int bottomSection) {
        this.sections = sections;
        this.bottomSection = bottomSection;
    }

    public class_2826[] method_12006() {
        return sections;
    }

    /** The state at a world position in this chunk; air above and below its sections. */
    public class_2680 method_8320(class_2338 pos) {
        int i = (pos.y >> 4) - bottomSection;
        if (i < 0 || i >= sections.length) return class_2246.field_10124.method_9564();
        return sections[i].method_12254(pos.x & 15, pos.y & 15, pos.z & 15);
    }

    /** Sets the state at a world position in this chunk; the previous state, or null if nothing changed. */
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        int i = (pos.y >> 4) - bottomSection;
        if (i < 0 || i >= sections.length) return null;
        class_2680 old = sections[i].method_12256(pos.x & 15, pos.y & 15, pos.z & 15, state);
        return old == state ? null : old;
    }

    public Map<class_2338, class_2586> method_12214() {
        return blockEntities;
    }

    public boolean method_12223() {
        return false;
    }

    public int method_32891() {
        return bottomSection;
    }
}
