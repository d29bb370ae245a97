package dev.zenrerex.mc.ui;

import dev.zenrerex.mc.ZenreRex;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_6880;

/**
 * Small UI sound cues using vanilla sounds and client-side playback. Calls are
 * safe from any thread: they play on the client thread. Respects the "UI sounds"
 * preference.
 */
public final class Sounds {
    private Sounds() {}

    private static void play(class_3414 sound, float pitch, float vol) {
        ZenreRex mc = ZenreRex.get();
        // Sounds play when ZenreRex.get() is null. Only an explicit uiSounds=false mutes them.
        if (mc != null && !mc.config.uiSounds) return;
        class_310 c = class_310.method_1551();
        Runnable r = () -> c.method_1483().method_4873(class_1109.method_4757(sound, pitch, vol));
        // If already on the client thread, play immediately; otherwise queue the sound onto it.
        if (c.method_18854()) r.run(); else c.execute(r);
    }

    private static void play(class_6880<class_3414> sound, float pitch, float vol) {
        // Takes the wrapped value via comp_349 and delegates to the class_3414 overload.
        play(sound.comp_349(), pitch, vol);
    }

    public static void click() { play(class_3417.field_15015, 1.0f, 0.25f); }
    public static void tick() { play(class_3417.field_15204, 1.6f, 0.15f); }
    public static void cut() { play(class_3417.field_14975, 1.2f, 0.35f); }
    public static void drop() { play(class_3417.field_14718, 1.0f, 0.35f); }
    public static void delete() { play(class_3417.field_15026, 1.2f, 0.3f); }
    public static void ping() { play(class_3417.field_14622, 1.4f, 0.35f); }
    public static void success() { play(class_3417.field_14709, 1.0f, 0.35f); }
    public static void error() { play(class_3417.field_15008, 1.0f, 0.4f); }
    public static void record() { play(class_3417.field_14793, 1.0f, 0.4f); }
}
