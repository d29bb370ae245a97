// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Arrays;

/** The lighting provider: full sky light everywhere, no block light arrays. */
public class class_3568 {
    private static final class_2804 FULL_SKY = new class_2804();
    private final class_3562 sky = pos -> FULL_SKY;
    private final class_3562 none = pos -> null;

    static {
        Arrays.fill(FULL_SKY.method_12137(), (byte) 0xFF);
    }

    public class_3562 method_15562(class_1944 type) {
        return type == class_1944.field_9284 ? sky : none;
    }
}
