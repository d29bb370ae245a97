/*
 * Stores one keyframe: a tick time, a full pose, and the easing toward the next key with its four
 * Bezier handle values. Poses move to and from CameraState field by field. CameraState has no
 * easing fields, so state() drops them and the state constructor leaves them at their defaults.
 */
package dev.zenrerex.core.camera;

import dev.zenrerex.core.keyframe.Interpolation;

/** One keyframed camera pose. */
public final class CameraKey {
    public long time;
    public double x, y, z, yaw, pitch, roll;
    public double fov = 70, focus = 8, dof;     // focus = autofocus distance, dof = blur radius
    public Interpolation interp = Interpolation.SMOOTHSTEP;
    public double cx1 = 0.25, cy1 = 0.10, cx2 = 0.25, cy2 = 1.0;  // bezier handles

    public CameraKey() {}

    public CameraKey(long time, CameraState s) {
        this.time  = time;
        this.x     = s.x;  this.y = s.y; this.z = s.z;
        this.yaw   = s.yaw; this.pitch = s.pitch; this.roll = s.roll;
        this.fov   = s.fov; this.focus = s.focus; this.dof = s.dof;
    }

    public CameraKey copy() {
        CameraKey k = new CameraKey();
        k.time = time; k.x = x; k.y = y; k.z = z;
        k.yaw = yaw; k.pitch = pitch; k.roll = roll;
        k.fov = fov; k.focus = focus; k.dof = dof;
        // Easing and handles are copied too, so a copied rig times its segments the same way.
        k.interp = interp; k.cx1 = cx1; k.cy1 = cy1; k.cx2 = cx2; k.cy2 = cy2;
        return k;
    }

    /** This key's pose as runtime state (no scene references). */
    public CameraState state() {
        CameraState s = new CameraState();
        s.x = x; s.y = y; s.z = z; s.yaw = yaw; s.pitch = pitch; s.roll = roll;
        s.fov = fov; s.focus = focus; s.dof = dof;
        return s;
    }
}
