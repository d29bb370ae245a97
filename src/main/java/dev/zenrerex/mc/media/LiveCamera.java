package dev.zenrerex.mc.media;

import dev.zenrerex.core.camera.CameraState;

/**
 * A camera override for one clip while it is being edited live: the preview renders this state
 * instead of the solved rig until it is cleared.
 */
public final class LiveCamera {
    private static volatile String clipId;
    private static volatile CameraState state;

    private LiveCamera() {}

    public static synchronized void set(String clip, CameraState s) {
        clipId = clip;
        // The state is stored as a copy, so later changes to the caller's object are not seen
        // until set() is called again.
        state = s == null ? null : s.copy();
    }

    public static synchronized void clear() {
        clipId = null;
        state = null;
    }

    /** The preview camera for this clip, or null (fall back to the solved camera). */
    public static synchronized CameraState get(String clip) {
        // Each volatile field is read once, so the check and the return use the same values.
        String c = clipId;
        CameraState s = state;
        return c != null && c.equals(clip) ? s : null;
    }

    public static boolean active() {
        return clipId != null;
    }

    public static String clip() {
        return clipId;
    }
}
