// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** System toasts; the stand-in shows none. */
public class class_370 {
    public static void method_1990(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
    }

    /** A toast type. */
    public static class class_9037 {
        public static final class_9037 field_47588 = new class_9037();
    }
}
