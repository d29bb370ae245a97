// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A button: keeps its label, bounds and press action. */
public class class_4185 implements class_364 {
    private final class_2561 message;
    private final class_4241 action;
    final int x, y, w, h;

    private class_4185(class_2561 message, class_4241 action, int x, int y, int w, int h) {
        this.message = message;
        this.action = action;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 action) {
        return new class_7840(message, action);
    }

    public void method_25306() {
        action.onPress(this);
    }

    public class_2561 method_25369() {
        return message;
    }

    /**
     * This checks bounds only; the game's button takes a hit only while it is also active and
     * visible.
     */
    boolean contains(double px, double py) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** What a press does. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builder of a button. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 action;
        private int x, y, w = 150, h = 20;

        class_7840(class_2561 message, class_4241 action) {
            this.message = message;
            this.action = action;
        }

        public class_7840 method_46434(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(message, action, x, y, w, h);
        }
    }
}
