/*
 * Keeps a single volatile reference to the current ReplayRecorder, which only RecordingController
 * sets through the package-private set. Each static forwarder reads that reference once and passes
 * the event to the matching handler on the recorder. active() additionally reports false while
 * suppressed is set.
 */
package dev.zenrerex.mc.record;

import net.minecraft.class_1113;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_2680;

/** Static entry points that forward game events to the active {@link ReplayRecorder}.
 * <p>
 * Every method returns early when nothing is being recorded.
 */
public final class RecordingHooks {
    /**
     * Volatile so that threads raising events see the recorder swapped in or cleared by the
     * controller.
     */
    private static volatile ReplayRecorder active;

    /**
     * Public and writable from outside; here it only changes the answer of active(), not the
     * forwarders.
     */
    public static volatile boolean suppressed;

    private RecordingHooks() {}

    static void set(ReplayRecorder r) {
        active = r;
    }

    public static boolean active() {
        return active != null && !suppressed;
    }

    public static void blockChanging(class_1937 world, class_2338 pos, class_2680 oldState, class_2680 newState) {
        // Reading the field once into a local keeps the null check and the call on the same
        // recorder, even if set(null) runs in between.
        ReplayRecorder recorder = active;
        if (recorder != null) {
            recorder.onBlockChange(world, pos, oldState, newState);
        }
    }

    public static void particle(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        ReplayRecorder recorder = active;
        if (recorder != null) {
            recorder.onParticle(effect, x, y, z, vx, vy, vz);
        }
    }

    public static void sound(class_1113 soundInstance) {
        ReplayRecorder recorder = active;
        if (recorder != null) {
            recorder.onSound(soundInstance);
        }
    }

    public static void explosion(double x, double y, double z, float power) {
        ReplayRecorder recorder = active;
        if (recorder != null) {
            recorder.onExplosion(x, y, z, power);
        }
    }

    public static void blockEntityChanged(class_2338 pos) {
        ReplayRecorder recorder = active;
        if (recorder != null) {
            recorder.onBlockEntityChanged(pos);
        }
    }
}
