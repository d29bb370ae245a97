// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity: a stable id, a UUID, a type, a position, rotations, a pose and a few flags. */
public abstract class class_1297 {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final class_1299<?> type;
    double x, y, z;
    private float yaw, pitch, headYaw, bodyYaw;
    /** Height of the eyes above the feet (0 but for players). */
    float eyeHeight;
    private class_4050 pose = class_4050.STANDING;
    private boolean onGround, sneaking, invisible, glowing;
    private int fireTicks;

    protected class_1297(class_1299<?> type) {
        this.type = type;
    }

    public int method_5628() {
        return id;
    }

    /**
     * Returns the compound untouched. The game's method writes the entity's data, such as
     * position, rotation and UUID, into it before returning it.
     */
    public class_2487 method_5647(class_2487 nbt) {
        return nbt;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5797() {
        return null;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public boolean method_16914() {
        return false;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23320() {
        return y + eyeHeight;
    }

    public double method_23321() {
        return z;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /**
     * Always false here; in the game it turns true once the entity has been removed from its
     * world.
     */
    public boolean method_31481() {
        return false;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    public float method_5791() {
        return headYaw;
    }

    public void method_5847(float headYaw) {
        this.headYaw = headYaw;
    }

    public float method_43078() {
        return bodyYaw;
    }

    public void method_5636(float bodyYaw) {
        this.bodyYaw = bodyYaw;
    }

    public class_4050 method_18376() {
        return pose;
    }

    public void method_18380(class_4050 pose) {
        this.pose = pose;
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public boolean method_24828() {
        return onGround;
    }

    public void method_24830(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_5624() {
        return false;
    }

    public boolean method_5681() {
        return false;
    }

    public boolean method_5809() {
        return fireTicks > 0;
    }

    public void method_20803(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public boolean method_5767() {
        return invisible;
    }

    public void method_5648(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean method_5851() {
        return glowing;
    }

    public void method_5834(boolean glowing) {
        this.glowing = glowing;
    }
}
