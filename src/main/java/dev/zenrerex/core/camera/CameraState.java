package dev.zenrerex.core.camera;

/** A solved camera pose. */
public final class CameraState {
    public double x, y, z;
    public double yaw, pitch, roll;
    public double fov = 70, focus = 8, dof;  // dof = blur radius (0 = off)

    public CameraState copy() {
        CameraState c = new CameraState();
        c.x = x; c.y = y; c.z = z;
        c.yaw = yaw; c.pitch = pitch; c.roll = roll;
        c.fov = fov; c.focus = focus; c.dof = dof;
        return c;
    }

    /**
     * Roll and lens fields are left as they were.
     */
    public CameraState set(double x, double y, double z, double yaw, double pitch) {
        this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
        return this;
    }

    /** Aim {@link #yaw}/{@link #pitch} at a world point, recorded player convention. */
    public void lookAt(double tx, double ty, double tz) {
        double dx = tx - x, dy = ty - y, dz = tz - z;
        double h = Math.sqrt(dx * dx + dz * dz);
        // If the target is at the camera, atan2 gives no direction, so the angles stay unchanged.
        if (h < 1e-6 && Math.abs(dy) < 1e-6) return;
        // Yaw 0 faces +z and positive pitch looks down, matching forward().
        yaw = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
        pitch = -Math.toDegrees(Math.atan2(dy, h));
    }

    /** Forward unit vector for the recorded-player yaw/pitch convention. */
    public double[] forward() {
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        double cp = Math.cos(pr);
        // Yaw 90 at pitch 0 gives (-1, 0, 0).
        return new double[]{-Math.sin(yr) * cp, -Math.sin(pr), Math.cos(yr) * cp};
    }
}
