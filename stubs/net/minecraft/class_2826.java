// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Arrays;

/** A 16×16×16 section of block states, all air when new. */
public class class_2826 {
    final class_2680[] states = new class_2680[4096];

    public class_2826() {
        Arrays.fill(states, class_2246.field_10124.method_9564());
    }

    public class_2680 method_12254(int x, int y, int z) {
        return states[(y * 16 + z) * 16 + x];
    }

    public boolean method_38292() {
        for (class_2680 s : states) {
            if (!s.method_26215()) return false;
        }
        return true;
    }

    public class_6880<class_1959> method_38293(int x, int y, int z) {
        return null;
    }
}
