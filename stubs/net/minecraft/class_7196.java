// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Opens saved worlds; each opens as the stand-in's flat world ({@link class_310#join()}). */
public class class_7196 {
    private final class_310 client;

    class_7196(class_310 client) {
        this.client = client;
    }

    /** Joins the saved world of this folder name; runs onCancel instead when there is none. */
    public void method_57784(String levelName, Runnable onCancel) {
        if (client.method_1586().method_230(levelName)) client.join();
        else onCancel.run();
    }
}
