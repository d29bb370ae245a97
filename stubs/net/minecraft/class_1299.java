// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** An entity type, known by its id. */
public final class class_1299<T> {
    public static final class_1299<?> field_6085 = new class_1299<>("cow");
    public static final class_1299<?> field_6093 = new class_1299<>("pig");
    public static final class_1299<?> field_6115 = new class_1299<>("sheep");
    public static final class_1299<?> field_6132 = new class_1299<>("chicken");
    public static final class_1299<?> field_6139 = new class_1299<>("horse");
    static final class_1299<class_1657> PLAYER = new class_1299<>("player");
    final class_2960 id;

    private class_1299(String path) {
        id = class_2960.method_60656(path);
    }

    public T method_47821(class_3218 world, class_2338 pos, class_3730 reason) {
        return null;
    }
}
