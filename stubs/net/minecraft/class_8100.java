// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.List;

/**
 * The world creator: the new world's name (its folder's). The stand-in makes its one flat world,
 * so game mode, difficulty, type and seed change nothing.
 */
public class class_8100 {
    private static final class_2370<class_7145> PRESETS = new class_2370<>(null);
    /** The world types: the stand-in has the flat one only. */
    private static final List<class_7048> TYPES;
    static {
        PRESETS.add("flat", new class_7145());
        TYPES = List.of(new class_7048(PRESETS.method_55841(class_2960.method_60656("flat")).orElseThrow()));
    }
    String name = class_2561.method_43471("selectWorld.newWorld").getString();

    public void method_48696(class_1267 difficulty) {
    }

    public void method_48704(class_4539 mode) {
    }

    public void method_48705(class_7048 type) {
    }

    public void method_48710(String name) {
        this.name = name;
    }

    public void method_48716(String seed) {
    }

    public List<class_7048> method_48732() {
        return TYPES;
    }

    /** Game mode. */
    public enum class_4539 {
        field_20626
    }

    /** A world type. */
    public record class_7048(class_6880<class_7145> comp_1238) {}
}
