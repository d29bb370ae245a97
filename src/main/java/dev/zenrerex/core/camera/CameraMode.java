/*
 * Lists the camera modes, each with a display label and help text, plus two membership tests that
 * the solver and rig read. needsTarget holds for three modes and usesKeys for six; ORIGINAL is in
 * neither.
 */
package dev.zenrerex.core.camera;

/**
 * Camera modes. Follow / orbit read the scene only through {@link CameraSolver.Scene}.
 */
public enum CameraMode {
    ORIGINAL   ("Recorded view",       "The camera exactly as the recording player saw it."),
    FREE       ("Free camera",         "Keyframed position and rotation with per-keyframe easing."),
    PATH       ("Path camera",         "Smooth Catmull-Rom spline through all keyframes."),
    DOLLY      ("Dolly",               "Straight track from the first to the last keyframe."),
    STATIC     ("Static",              "Locked at the first keyframe."),
    FIRST_PERSON("First person",       "Eyes of the target entity."),
    THIRD_PERSON("Third person",       "Behind the target entity."),
    ORBIT      ("Orbit",               "Circles the target entity (or first keyframe)."),
    FOLLOW     ("Follow target",       "Keyframed position, always looking at the target entity.");

    public final String label, help;
    CameraMode(String label, String help) { this.label = label; this.help = help; }

    public boolean needsTarget() {
        return this == FIRST_PERSON || this == THIRD_PERSON || this == FOLLOW;
    }

    /**
     * CameraSolver.solve keeps keyframe fov only for these modes when keys exist; every other
     * mode, or an empty key list, takes fov from the rig's fov curve.
     */
    public boolean usesKeys() {
        return this == FREE || this == PATH || this == DOLLY || this == STATIC
                || this == FOLLOW || this == ORBIT;
    }
}
