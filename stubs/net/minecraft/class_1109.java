// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A sound at no position. */
public class class_1109 implements class_1113 {
    private final class_3414 sound;

    private class_1109(class_3414 sound) {
        this.sound = sound;
    }

    /**
     * Pitch and volume are dropped; the game keeps both, while here the float getters below return
     * 1.
     */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound);
    }

    @Override
    public class_3419 method_4774() {
        return null;
    }

    @Override
    public class_2960 method_4775() {
        return null;
    }

    @Override
    public double method_4778() {
        return 0;
    }

    @Override
    public double method_4779() {
        return 0;
    }

    @Override
    public float method_4781() {
        return 1;
    }

    @Override
    public float method_4782() {
        return 1;
    }

    @Override
    public double method_4784() {
        return 0;
    }

    @Override
    public boolean method_4787() {
        return true;
    }
}
