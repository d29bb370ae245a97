// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.List;

/** The world creator (selftest only). */
public class class_8100 {
    public void method_48696(class_1267 difficulty) {
    }

    public void method_48704(class_4539 mode) {
    }

    public void method_48705(class_7048 type) {
    }

    public void method_48710(String name) {
    }

    public void method_48716(String seed) {
    }

    public List<class_7048> method_48732() {
        return List.of();
    }

    /** Game mode. */
    public enum class_4539 {
        field_20626
    }

    /** A world type. */
    public record class_7048(class_6880<class_7145> comp_1238) {}
}
