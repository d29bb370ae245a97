// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.concurrent.Executor;

/** The integrated server (selftest only); runs nothing. */
public class class_1132 implements Executor {
    @Override
    public void execute(Runnable task) {
    }

    public class_3324 method_3760() {
        return null;
    }

    public class_3218 method_30002() {
        return null;
    }
}
