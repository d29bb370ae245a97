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
