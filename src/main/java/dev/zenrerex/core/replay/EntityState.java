package dev.zenrerex.core.replay;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One entity's pose at a tick. It is the last field of the entity spawn and state events and has
 * no length prefix: {@link #read} consumes exactly what {@link #write} wrote.
 */
public final class EntityState {
    public double x, y, z;
    public float yaw, pitch, headYaw, bodyYaw;
    /** EntityPose ordinal. */
    public int pose;
    /** {@code ReplayFormat.F_*} bits. */
    public int flags;
    public float limbPos, limbSpeed, handSwing;
    public int hurtTime, deathTime, swingHand;

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /** Whether the recorder can skip writing b after this one. */
    public boolean sameAs(EntityState b) {
        return b != null && x == b.x && y == b.y && z == b.z && yaw == b.yaw && pitch == b.pitch
                && headYaw == b.headYaw && bodyYaw == b.bodyYaw && pose == b.pose && flags == b.flags
                && limbPos == b.limbPos && limbSpeed == b.limbSpeed && handSwing == b.handSwing
                && hurtTime == b.hurtTime && deathTime == b.deathTime && swingHand == b.swingHand;
    }

    public void write(DataOutput out) throws IOException {
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
        out.writeFloat(yaw);
        out.writeFloat(pitch);
        out.writeFloat(headYaw);
        out.writeFloat(bodyYaw);
        out.writeByte(pose);
        out.writeShort(flags);
        out.writeFloat(limbPos);
        out.writeFloat(limbSpeed);
        out.writeFloat(handSwing);
        out.writeByte(hurtTime);
        out.writeByte(deathTime);
        out.writeByte(swingHand);
    }

    /** Lets EOFException through: a torn tail ends the event stream there. */
    public static EntityState read(DataInput in) throws IOException {
        EntityState s = new EntityState();
        s.x = in.readDouble();
        s.y = in.readDouble();
        s.z = in.readDouble();
        s.yaw = in.readFloat();
        s.pitch = in.readFloat();
        s.headYaw = in.readFloat();
        s.bodyYaw = in.readFloat();
        s.pose = in.readUnsignedByte();
        s.flags = in.readUnsignedShort();
        s.limbPos = in.readFloat();
        s.limbSpeed = in.readFloat();
        s.handSwing = in.readFloat();
        s.hurtTime = in.readUnsignedByte();
        s.deathTime = in.readUnsignedByte();
        s.swingHand = in.readUnsignedByte();
        return s;
    }
}
