/*
 * Computes the camera pose for a rig at a cut-local tick by dispatching on the mode: recorded
 * view, entity-relative (first person, third person, orbit) or keyframed. Keyframed modes go
 * through interpolate. It picks a segment and parameter either by time or, with constant speed on,
 * by arc length measured with arcLengths and refineArc. It then evaluates that segment as a linear
 * blend or a Catmull-Rom spline. Scene data arrives only through Scene, with entity poses as [x,
 * y, z, yaw, pitch, height]. Keys are read in list order as time order; nothing here sorts them.
 */
package dev.zenrerex.core.camera;

import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.keyframe.Interpolation;
import dev.zenrerex.core.time.Time;

import java.util.List;

/**
 * Turns a {@link CameraRig} into a {@link CameraState} at a time.
 *
 * <p>{@link #solve} is GL-free.</p>
 */
public final class CameraSolver {

    /** Sub-steps used to measure one segment's arc length for constant-speed time. */
    private static final int ARC_SAMPLES = 32;

    private CameraSolver() {}

    /** Solve the camera at cut-local time {@code localT}. */
    public static CameraState solve(CameraRig rig, long localT, double tick, Scene scene) {
        // localT drives keyframes and animated parameters, while the separate double tick drives
        // entity poses and the recorded camera.
        CameraState s = switch (rig.mode) {
            case ORIGINAL -> original(scene, tick);
            // Only the first key in the list is used; with no keys the recorded view is shown
            // instead.
            case STATIC -> rig.keys.isEmpty() ? original(scene, tick) : rig.keys.get(0).state();
            case FIRST_PERSON -> firstPerson(rig, scene, tick);
            case THIRD_PERSON -> thirdPerson(rig, localT, scene, tick);
            case ORBIT -> orbit(rig, localT, scene, tick);
            case FREE, PATH, DOLLY -> {
                CameraState k = interpolate(rig, localT);
                if (k == null) k = original(scene, tick);
                if (rig.lookAtTarget) {
                    double[] p = scene.entityPose(rig.targetEntity, tick);
                    // Aims at a point 0.85 of the entity's height above its pose y. If the
                    // target's pose is unknown, the interpolated rotation is kept.
                    if (p != null) k.lookAt(p[0], p[1] + p[5] * 0.85, p[2]);
                }
                yield k;
            }
            // Unlike FREE/PATH/DOLLY, FOLLOW aims at the target whether or not lookAtTarget is
            // set.
            case FOLLOW -> {
                CameraState k = interpolate(rig, localT);
                if (k == null) k = original(scene, tick);
                double[] p = scene.entityPose(rig.targetEntity, tick);
                if (p != null) k.lookAt(p[0], p[1] + p[5] * 0.85, p[2]);
                yield k;
            }
        };
        if (s == null) s = new CameraState();
        // For ORBIT with keys, orbit() has already set fov from the same curve.
        if (!rig.mode.usesKeys() || rig.keys.isEmpty())
            s.fov = rig.fov.at(localT); // modes without keyframe FOV take it from the curve
        return s;
    }

    // --- modes -----------------------------------------------------------------

    private static CameraState original(Scene scene, double tick) {
        // Returns a copy so that later lookAt or fov writes in solve change only this result.
        CameraState c = scene.recordedCamera(tick);
        if (c != null) return c.copy();
        // No recorded camera: fall back to the recorded player's pose.
        double[] p = scene.entityPose(-1, tick);
        CameraState s = new CameraState();
        // The eye sits at pose y plus the full height. With no pose at all, a default state at the
        // origin with fov 70 is returned.
        if (p != null) s.set(p[0], p[1] + p[5], p[2], p[3], p[4]);
        return s;
    }

    private static CameraState firstPerson(CameraRig rig, Scene scene, double tick) {
        double[] p = scene.entityPose(rig.targetEntity, tick);
        if (p == null) return original(scene, tick);
        return new CameraState().set(p[0], p[1] + p[5], p[2], p[3], p[4]);
    }

    private static CameraState thirdPerson(CameraRig rig, long t, Scene scene, double tick) {
        double[] p = scene.entityPose(rig.targetEntity, tick);
        if (p == null) return original(scene, tick);
        CameraState s = new CameraState().set(p[0], p[1] + p[5], p[2], p[3], p[4]);
        // Moves the eye backward along its own look direction by the animated distance, keeping
        // the rotation. Example: yaw 0, pitch 0 gives forward (0, 0, 1), so with distance 4 the
        // camera ends up at z - 4.
        double[] f = s.forward();
        double d = rig.distance.at(t);
        s.x -= f[0] * d;
        s.y -= f[1] * d;
        s.z -= f[2] * d;
        return s;
    }

    /**
     * The orbit centre is the target at 0.6 of its height, or the first key's position when the
     * target is unknown. When keys exist, the first key's yaw sets the starting angle even while a
     * target is tracked.
     */
    private static CameraState orbit(CameraRig rig, long t, Scene scene, double tick) {
        double[] p = scene.entityPose(rig.targetEntity, tick);
        double cx, cy, cz, startAngle = 0;
        if (!rig.keys.isEmpty()) {
            CameraKey k = rig.keys.get(0);
            cx = p == null ? k.x : p[0];
            cy = p == null ? k.y : p[1] + p[5] * 0.6;
            cz = p == null ? k.z : p[2];
            startAngle = k.yaw;
        } else {
            if (p == null) return original(scene, tick);
            cx = p[0];
            cy = p[1] + p[5] * 0.6;
            cz = p[2];
        }

        // Angle accumulates orbitSpeed over time - integrate so animating the speed is sane.
        double angle = Math.toRadians(startAngle + integrate(rig.orbitSpeed, t));

        double r = rig.orbitRadius.at(t);
        CameraState s = new CameraState();
        // Angle 0 puts the camera at +r along z from the centre. Example: r = 6 and angle 90
        // degrees give x = cx + 6, z = cz.
        s.x = cx + Math.sin(angle) * r;
        s.z = cz + Math.cos(angle) * r;
        s.y = cy + rig.orbitHeight.at(t);
        // Aims at the centre itself, so a positive orbitHeight makes the camera look down.
        s.lookAt(cx, cy, cz);
        s.fov = rig.fov.at(t);
        return s;
    }

    /** Numerically integrate a per-second rate curve over [0, t]. */
    private static double integrate(AnimatedValue v, long t) {
        // With a constant rate the integral is rate times seconds. Example: 20 degrees per second
        // over 3 seconds gives 60 degrees.
        if (!v.animated()) return v.value * Time.toSeconds(t);
        // Midpoint rule with 60 steps per second of |t|, clamped to 8..2000 steps. A negative t
        // gives a negative dt, so the sum comes out negative.
        int steps = Math.max(8, (int) Math.min(2000, Time.toSeconds(Math.abs(t)) * 60));
        double sum = 0, dt = (double) t / steps;
        for (int i = 0; i < steps; i++) sum += v.at((long) ((i + 0.5) * dt));
        // sum * dt is rate times ticks; dividing by Time.PER_SECOND brings it to the same
        // per-second scale as Time.toSeconds in the constant case.
        return sum * dt / Time.PER_SECOND;
    }

    // --- keyframed interpolation -------------------------------------------------

    /** Interpolate the keyframe track at tick {@code t}; null if there are no keys. */
    public static CameraState interpolate(CameraRig rig, long t) {
        List<CameraKey> keys = rig.keys;
        if (keys.isEmpty()) return null;
        // Times before the first key hold its pose, and times after the last hold the last pose.
        // Past this point there are at least two keys, and t lies strictly inside their span.
        if (keys.size() == 1 || t <= keys.get(0).time) return keys.get(0).state();
        CameraKey last = keys.get(keys.size() - 1);
        if (t >= last.time) return last.state();

        // The whole list is unwrapped so that neighbouring segments and spline neighbours share
        // one continuous yaw sequence.
        double[] yaws = unwrappedYaws(keys);

        // DOLLY ignores every middle key: it blends first to last directly, eased by the first
        // key's easing and handles.
        if (rig.mode == CameraMode.DOLLY) {
            CameraKey a = keys.get(0);
            double u = (double) (t - a.time) / (last.time - a.time);
            double e = a.interp.ease(u, a.cx1, a.cy1, a.cx2, a.cy2);
            return lerp(a, last, yaws[0], yaws[keys.size() - 1], e);
        }

        // Constant speed: map time to a distance along the track, then to segment and parameter.
        int seg;
        double u;
        if (rig.constantSpeed && keys.size() > 1) {
            double[] cum = arcLengths(rig, keys);
            double total = cum[cum.length - 1];
            // Example: cum [0, 10, 30] and frac 0.5 give target 15. cum[1] = 10 < 15 moves seg to
            // 1, u = (15 - 10) / 20 = 0.25, and refineArc then turns that distance fraction into a
            // segment parameter.
            double frac = (double) (t - keys.get(0).time) / (last.time - keys.get(0).time);
            double target = frac * total;
            seg = 0;
            while (seg < keys.size() - 2 && cum[seg + 1] < target) seg++;
            double segLen = cum[seg + 1] - cum[seg];
            // A zero-length segment, such as two keys at one position, avoids dividing by zero by
            // starting at u = 0.
            u = segLen <= 1e-9 ? 0 : (target - cum[seg]) / segLen;
            u = refineArc(rig, keys, seg, u);
        } else {
            // segment returns the last key at or before t, so u falls in [0, 1). Example: times
            // [0, 10, 20] and t = 15 give seg 1 and u 0.5.
            seg = segment(keys, t);
            CameraKey a = keys.get(seg), b = keys.get(seg + 1);
            u = (double) (t - a.time) / (b.time - a.time);
        }
        return evalSegment(rig, keys, yaws, seg, u);
    }

    private static CameraState evalSegment(CameraRig rig, List<CameraKey> keys, double[] yaws,
                                           int i, double u) {
        CameraKey a = keys.get(i), b = keys.get(i + 1);
        // A FREE or FOLLOW track splines only the segments that start at a Catmull-Rom key; PATH
        // splines every segment.
        boolean spline = rig.mode == CameraMode.PATH || a.interp == Interpolation.CATMULL_ROM;
        // Every mode, PATH included (as the phase along the spline), uses the keyframe's easing
        // unless the key is Catmull-Rom or constant speed is on; constant speed has already
        // re-timed u by distance in every mode.
        double e = a.interp == Interpolation.CATMULL_ROM || rig.constantSpeed
                ? u : a.interp.ease(u, a.cx1, a.cy1, a.cx2, a.cy2);

        // HOLD keeps key a's pose for the whole segment, so the pose jumps to b at b's time.
        if (a.interp == Interpolation.HOLD) return a.state();
        if (!spline) return lerp(a, b, yaws[i], yaws[i + 1], e);

        // At the ends of the track, the missing outer neighbour is the end key itself.
        CameraKey p0 = keys.get(Math.max(0, i - 1));
        CameraKey p3 = keys.get(Math.min(keys.size() - 1, i + 2));
        double y0 = yaws[Math.max(0, i - 1)], y3 = yaws[Math.min(keys.size() - 1, i + 2)];
        CameraState s = new CameraState();
        s.x = AnimatedValue.catmullRom(p0.x, a.x, b.x, p3.x, e);
        s.y = AnimatedValue.catmullRom(p0.y, a.y, b.y, p3.y, e);
        s.z = AnimatedValue.catmullRom(p0.z, a.z, b.z, p3.z, e);
        s.yaw = AnimatedValue.catmullRom(y0, yaws[i], yaws[i + 1], y3, e);
        // Catmull-Rom can overshoot the key values, so pitch is held within plus or minus 90,
        // focus at least 0.1, and dof at least 0. dof is blended linearly rather than along the
        // spline.
        s.pitch = clampPitch(AnimatedValue.catmullRom(p0.pitch, a.pitch, b.pitch, p3.pitch, e));
        s.roll = AnimatedValue.catmullRom(p0.roll, a.roll, b.roll, p3.roll, e);
        s.fov = AnimatedValue.catmullRom(p0.fov, a.fov, b.fov, p3.fov, e);
        s.focus = Math.max(0.1, AnimatedValue.catmullRom(p0.focus, a.focus, b.focus, p3.focus, e));
        s.dof = Math.max(0, a.dof + (b.dof - a.dof) * e);
        return s;
    }

    private static CameraState lerp(CameraKey a, CameraKey b, double ya, double yb, double e) {
        CameraState s = new CameraState();
        s.x = a.x + (b.x - a.x) * e;
        s.y = a.y + (b.y - a.y) * e;
        s.z = a.z + (b.z - a.z) * e;
        // Yaw comes from the unwrapped array, not key.yaw, so a 350 to 10 change blends through
        // 360 rather than back through 180.
        s.yaw = ya + (yb - ya) * e;
        s.pitch = a.pitch + (b.pitch - a.pitch) * e;
        s.roll = a.roll + (b.roll - a.roll) * e;
        s.fov = a.fov + (b.fov - a.fov) * e;
        s.focus = a.focus + (b.focus - a.focus) * e;
        s.dof = a.dof + (b.dof - a.dof) * e;
        return s;
    }

    private static double clampPitch(double p) { return Math.max(-90, Math.min(90, p)); }

    /** Unwrap keyframe yaws so interpolation always takes the short way round. */
    public static double[] unwrappedYaws(List<CameraKey> keys) {
        double[] out = new double[keys.size()];
        out[0] = keys.get(0).yaw;
        for (int i = 1; i < out.length; i++) {
            double d = keys.get(i).yaw - keys.get(i - 1).yaw;
            // Wraps the step into [-180, 180). Example: 350 then 10 gives d = -340, which wraps to
            // 20, so out[i] = 370.
            d = ((d + 180) % 360 + 360) % 360 - 180;
            out[i] = out[i - 1] + d;
        }
        return out;
    }

    /**
     * Binary search with the upper middle, so lo always advances; the result lies in [0, size -
     * 2].
     */
    private static int segment(List<CameraKey> keys, long t) {
        int lo = 0, hi = keys.size() - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (keys.get(mid).time <= t) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    /** Cumulative arc lengths; index i is the length up to keys[i], last is the total. */
    private static double[] arcLengths(CameraRig rig, List<CameraKey> keys) {
        double[] yaws = unwrappedYaws(keys);
        double[] cum = new double[keys.size()];
        for (int i = 0; i < keys.size() - 1; i++) {
            CameraState prev = evalSegmentRaw(rig, keys, yaws, i, 0);
            double len = 0;
            for (int s = 1; s <= ARC_SAMPLES; s++) {
                CameraState cur = evalSegmentRaw(rig, keys, yaws, i, (double) s / ARC_SAMPLES);
                len += dist(prev, cur);
                prev = cur;
            }
            cum[i + 1] = cum[i] + len;
        }
        return cum;
    }

    /** Map an arc-length fraction within a segment to the segment parameter producing it. */
    private static double refineArc(CameraRig rig, List<CameraKey> keys, int seg, double frac) {
        double[] yaws = unwrappedYaws(keys);
        double[] lens = new double[ARC_SAMPLES + 1];
        CameraState prev = evalSegmentRaw(rig, keys, yaws, seg, 0);
        for (int s = 1; s <= ARC_SAMPLES; s++) {
            CameraState cur = evalSegmentRaw(rig, keys, yaws, seg, (double) s / ARC_SAMPLES);
            lens[s] = lens[s - 1] + dist(prev, cur);
            prev = cur;
        }
        double target = frac * lens[ARC_SAMPLES];
        for (int s = 1; s <= ARC_SAMPLES; s++) {
            if (lens[s] >= target) {
                double span = lens[s] - lens[s - 1];
                double local = span <= 1e-12 ? 0 : (target - lens[s - 1]) / span;
                return (s - 1 + local) / ARC_SAMPLES;
            }
        }
        return 1;
    }

    /**
     * Position only, ignoring easing and HOLD; only arc-length measurement uses this, and it reads
     * just x, y and z.
     */
    private static CameraState evalSegmentRaw(CameraRig rig, List<CameraKey> keys,
                                              double[] yaws, int i, double u) {
        CameraKey a = keys.get(i), b = keys.get(i + 1);
        boolean spline = rig.mode == CameraMode.PATH || a.interp == Interpolation.CATMULL_ROM;
        if (!spline) return lerp(a, b, yaws[i], yaws[i + 1], u);
        CameraKey p0 = keys.get(Math.max(0, i - 1));
        CameraKey p3 = keys.get(Math.min(keys.size() - 1, i + 2));
        CameraState s = new CameraState();
        s.x = AnimatedValue.catmullRom(p0.x, a.x, b.x, p3.x, u);
        s.y = AnimatedValue.catmullRom(p0.y, a.y, b.y, p3.y, u);
        s.z = AnimatedValue.catmullRom(p0.z, a.z, b.z, p3.z, u);
        return s;
    }

    private static double dist(CameraState a, CameraState b) {
        double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Position samples along the whole track, for viewport path drawing. */
    public static double[][] samplePath(CameraRig rig, int samplesPerSegment) {
        List<CameraKey> keys = rig.keys;
        if (keys.size() < 2) return new double[0][];
        long t0 = keys.get(0).time, t1 = keys.get(keys.size() - 1).time;
        // At least two intervals, so samplesPerSegment 0 still gives three points. Samples are
        // evenly spaced in time, so their spacing along the path shows speed. Example: 3 keys at
        // 16 per segment give 33 points.
        int n = Math.max(2, samplesPerSegment * (keys.size() - 1));
        double[][] pts = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            // Sample times are truncated to whole ticks before interpolating.
            long t = t0 + (long) ((t1 - t0) * ((double) i / n));
            CameraState s = interpolate(rig, t);
            pts[i] = new double[]{s.x, s.y, s.z};
        }
        return pts;
    }

    /** Game-agnostic view of the scene the solver drives cameras from. */
    public interface Scene {
        /**
         * Pose of an entity at tick {@code tick}, or null if unknown; -1 means the recorded player.
         * Layout: {@code [x, y, z, yaw, pitch, height]}.
         */
        double[] entityPose(int entity, double tick);

        /** The recorded eye pose at {@code tick}. */
        CameraState recordedCamera(double tick);
    }
}
