package dev.zenrerex.core.camera;

import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.keyframe.Interpolation;

import java.util.ArrayList;
import java.util.List;

/** The camera as authored: a mode plus its keyframes. No GL, no game classes. */
public final class CameraRig {
    public CameraMode mode = CameraMode.ORIGINAL;
    public List<CameraKey> keys = new ArrayList<>();
    /**
     * -1 selects the recorded player, as in CameraSolver.Scene.entityPose.
     */
    public int targetEntity = -1;

    /** If true, position varies with arc length (even speed along the path). */
    public boolean constantSpeed;
    /** Aim the camera at the target entity instead of the stored rotation. */
    public boolean lookAtTarget;
    /** Hide the recorded player's own model. */
    public boolean hidePlayer;

    // Mode parameters, all animatable.
    public AnimatedValue distance   = AnimatedValue.of(4.0);    // third person
    public AnimatedValue orbitRadius = AnimatedValue.of(6.0);
    public AnimatedValue orbitHeight = AnimatedValue.of(2.0);
    public AnimatedValue orbitSpeed  = AnimatedValue.of(20.0);  // degrees / second
    public AnimatedValue fov         = AnimatedValue.of(70.0);  // global fallback when no keys

    public CameraRig copy() {
        CameraRig r = new CameraRig();
        r.mode = mode;
        // Keys are copied one by one so edits to the copy never touch this rig's keys.
        for (CameraKey k : keys) r.keys.add(k.copy());
        r.targetEntity = targetEntity;
        r.constantSpeed = constantSpeed;
        r.lookAtTarget = lookAtTarget;
        r.hidePlayer = hidePlayer;
        r.distance = distance.copy();
        r.orbitRadius = orbitRadius.copy();
        r.orbitHeight = orbitHeight.copy();
        r.orbitSpeed = orbitSpeed.copy();
        r.fov = fov.copy();
        return r;
    }

    public void sortKeys() { keys.sort((a, b) -> Long.compare(a.time, b.time)); }

    /** Key within {@code tol} ticks of {@code t}, or null. */
    public CameraKey keyNear(long t, long tol) {
        // Returns the first match in list order, not the nearest; with tol 0 only an exact time
        // matches.
        for (CameraKey k : keys) if (Math.abs(k.time - t) <= tol) return k;
        return null;
    }

    /** Add a keyframe capturing {@code s} at {@code t}, replacing one within tolerance. */
    public CameraKey addOrReplace(long t, CameraState s, long tol) {
        CameraKey existing = keyNear(t, tol);
        if (existing != null) {
            // Time, interp and handles stay as they were, so the list needs no re-sort.
            existing.x = s.x; existing.y = s.y; existing.z = s.z;
            existing.yaw = s.yaw; existing.pitch = s.pitch; existing.roll = s.roll;
            existing.fov = s.fov; existing.focus = s.focus; existing.dof = s.dof;
            return existing;
        }
        CameraKey k = new CameraKey(t, s);
        // New keys on a path default to the spline so the curve passes through them.
        if (mode == CameraMode.PATH) k.interp = Interpolation.CATMULL_ROM;
        keys.add(k);
        // Interpolation finds segments by binary search and needs keys ordered by time.
        sortKeys();
        return k;
    }

    /** Shift every key (and every animated parameter) by {@code delta} ticks. */
    public void shiftKeys(long delta) {
        for (CameraKey k : keys) k.time += delta;
        // Parameter curves move with the keys so both stay aligned.
        for (AnimatedValue v : new AnimatedValue[]{distance, orbitRadius, orbitHeight, orbitSpeed, fov})
            v.shiftKeys(delta);
    }

    /** Scale every key time by {@code factor} (stretch/compress the camera segment). */
    public void scaleKeys(double factor) {
        // Rounding can merge close keys: times 3 and 4 scaled by 0.2 both become 1.
        for (CameraKey k : keys) k.time = Math.round(k.time * factor);
        for (AnimatedValue v : new AnimatedValue[]{distance, orbitRadius, orbitHeight, orbitSpeed, fov})
            v.scaleKeys(factor);
    }
}
