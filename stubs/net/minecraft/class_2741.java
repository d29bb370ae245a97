// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.List;

/** Block state properties. */
public final class class_2741 {
    public static final class_2769<String> field_12496 = new class_2769<>("axis", List.of("y", "x", "z"));
    public static final class_2769<Boolean> field_12512 = new class_2769<>("snowy", List.of(false, true));
}
