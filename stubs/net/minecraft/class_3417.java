// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Optional;

/** Sound events. */
public final class class_3417 {
    public static final class_3414 field_14622 = new class_3414();
    public static final class_3414 field_14709 = new class_3414();
    public static final class_3414 field_14718 = new class_3414();
    public static final class_3414 field_14793 = new class_3414();
    public static final class_3414 field_14975 = new class_3414();
    public static final class_3414 field_15008 = new class_3414();
    public static final class_3414 field_15026 = new class_3414();
    public static final class_3414 field_15204 = new class_3414();
    public static final class_6880<class_3414> field_15015 = new class_6880<>() {
        private final class_3414 click = new class_3414();

        @Override
        public class_3414 comp_349() {
            return click;
        }

        @Override
        public Optional<class_5321<class_3414>> method_40230() {
            // This entry gives an empty key in this stub, unlike the game's registered sound
            // entries, which return their registry key.
            return Optional.empty();
        }
    };
}
