package dev.zenrerex.mc.replay;

import net.minecraft.class_4184;

/** Camera positioned directly by the replay. */
public final class ReplayCamera extends class_4184 {
    /** Sets position and rotation directly, without ticking. */
    public void set(double x, double y, double z, float yaw, float pitch) {
        // Rotation is applied first, then position; no tick runs.
        method_19325(yaw, pitch);
        method_19327(x, y, z);
    }
}
