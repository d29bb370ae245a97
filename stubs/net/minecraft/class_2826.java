// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Arrays;

/** A 16×16×16 section of block states, all air when new; its biome is plains. */
public class class_2826 {
    private class_2680[] states; // null while all air

    public class_2680 method_12254(int x, int y, int z) {
        return states == null ? class_2246.field_10124.method_9564() : states[(y * 16 + z) * 16 + x];
    }

    /** Sets the state; the previous one. */
    public class_2680 method_12256(int x, int y, int z, class_2680 state) {
        class_2680 air = class_2246.field_10124.method_9564();
        if (states == null) {
            if (state == air) return air;
            states = new class_2680[4096];
            Arrays.fill(states, air);
        }
        int i = (y * 16 + z) * 16 + x;
        class_2680 old = states[i];
        states[i] = state;
        return old;
    }

    public boolean method_38292() {
        if (states == null) return true;
        for (class_2680 s : states) {
            if (!s.method_26215()) return false;
        }
        return true;
    }

    public class_6880<class_1959> method_38293(int x, int y, int z) {
        return class_1959.PLAINS;
    }
}
