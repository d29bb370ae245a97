// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** An item stack: an item and a count; air or a count of 0 is empty. */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);
    private final class_1792 item;
    private final int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a.item == b.item && a.count == b.count || a.method_7960() && b.method_7960();
    }

    /** The stack in NBT, or EMPTY when it names no item or none of it. */
    public static class_1799 method_57359(class_7225.class_7874 registries, class_2487 nbt) {
        class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
        class_1799 stack = id == null ? field_8037 : new class_1799(class_7923.field_41178.method_10223(id), nbt.method_10550("count"));
        return stack.method_7960() ? field_8037 : stack;
    }

    /** The stack as NBT: its item's id (from the item registry) and count; empty stacks throw. */
    public class_2520 method_57358(class_7225.class_7874 registries) {
        if (method_7960()) throw new IllegalStateException("Cannot encode an empty stack");
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", class_7923.field_41178.method_10221(item).toString());
        nbt.method_10569("count", count);
        return nbt;
    }

    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    public class_1799 method_7972() {
        return method_7960() ? field_8037 : new class_1799(item, count);
    }
}
