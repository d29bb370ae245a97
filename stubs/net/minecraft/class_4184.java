// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A camera: ready once it has been placed. */
public class class_4184 {
    private class_243 pos = new class_243(0, 0, 0);
    private float yaw, pitch;
    private boolean ready;

    public class_4184() {
    }

    /**
     * Stand-in: places the camera as the game does each frame for a first-person view, at the
     * entity's eyes with its yaw and pitch.
     */
    public void follow(class_1297 entity) {
        method_19327(entity.method_23317(), entity.method_23320(), entity.method_23321());
        method_19325(entity.method_36454(), entity.method_36455());
    }

    protected void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    protected void method_19327(double x, double y, double z) {
        pos = new class_243(x, y, z);
        ready = true;
    }

    public class_243 method_19326() {
        return pos;
    }

    public float method_19329() {
        return pitch;
    }

    public float method_19330() {
        return yaw;
    }

    public boolean method_19332() {
        return ready;
    }
}
