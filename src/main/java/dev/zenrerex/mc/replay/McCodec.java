package dev.zenrerex.mc.replay;

import dev.zenrerex.core.replay.EntityState;
import dev.zenrerex.core.replay.ReplayFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

/** Turns game objects into the replay file's payloads and back. */
public final class McCodec {
    private McCodec() {}

    // --- block states -------------------------------------------------------------------

    /** "ns:block[k=v,…]", the brackets only when the block has properties. */
    public static String stateString(class_2680 s) {
        StringBuilder b = new StringBuilder(String.valueOf(class_7923.field_41175.method_10221(s.method_26204())));
        if (!s.method_11656().isEmpty()) {
            char sep = '[';
            for (var e : s.method_11656().entrySet()) {
                b.append(sep).append(e.getKey().method_11899()).append('=').append(name(e.getKey(), e.getValue()));
                sep = ',';
            }
            b.append(']');
        }
        return b.toString();
    }

    /** The state of a {@link #stateString}; never null: an unknown block is air, unknown properties keep their default. */
    public static class_2680 parseState(String str) {
        int open = str.indexOf('[');
        class_2960 id = class_2960.method_12829(open < 0 ? str : str.substring(0, open));
        class_2680 s = id == null ? class_2246.field_10124.method_9564() : class_7923.field_41175.method_10223(id).method_9564();
        if (open < 0 || !str.endsWith("]")) return s;
        for (String kv : str.substring(open + 1, str.length() - 1).split(",")) {
            int eq = kv.indexOf('=');
            for (class_2769<?> p : s.method_11656().keySet()) {
                if (eq > 0 && p.method_11899().equals(kv.substring(0, eq))) s = with(s, p, kv.substring(eq + 1));
            }
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(class_2769<T> p, Comparable<?> value) {
        return p.method_11901((T) value);
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 s, class_2769<T> p, String value) {
        return p.method_11900(value).map(v -> s.method_11657(p, v)).orElse(s);
    }

    // --- NBT ----------------------------------------------------------------------------

    /** The compound's bytes; an empty array on failure. */
    public static byte[] nbt(class_2487 nbt) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            class_2507.method_10628(nbt, new DataOutputStream(bos));
            return bos.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** The compound in the bytes; null when they are empty or corrupt. */
    public static class_2487 nbt(byte[] data) {
        if (data == null || data.length == 0) return null;
        try {
            return class_2507.method_10627(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            return null;
        }
    }

    // --- entities -----------------------------------------------------------------------

    /** The entity's pose now; limbs, swing, hurt/death time and hand for living entities only. */
    public static EntityState state(class_1297 e) {
        EntityState s = new EntityState();
        s.x = e.method_23317();
        s.y = e.method_23318();
        s.z = e.method_23321();
        s.yaw = e.method_36454();
        s.pitch = e.method_36455();
        s.headYaw = e.method_5791();
        s.bodyYaw = e.method_43078();
        s.pose = e.method_18376().ordinal();
        s.flags = flag(e.method_24828(), ReplayFormat.F_ON_GROUND) | flag(e.method_5715(), ReplayFormat.F_SNEAK)
                | flag(e.method_5624(), ReplayFormat.F_SPRINT) | flag(e.method_5681(), ReplayFormat.F_SWIM)
                | flag(e.method_5809(), ReplayFormat.F_FIRE) | flag(e.method_5767(), ReplayFormat.F_INVISIBLE)
                | flag(e.method_5851(), ReplayFormat.F_GLOWING);
        if (e instanceof class_1309 le) {
            s.flags |= flag(le.method_6128(), ReplayFormat.F_GLIDING) | flag(le.method_6115(), ReplayFormat.F_USING)
                    | flag(le.method_6109(), ReplayFormat.F_BABY);
            s.limbPos = le.field_42108.method_48569();
            s.limbSpeed = le.field_42108.method_48566();
            s.handSwing = le.field_6229;
            s.hurtTime = le.field_6235;
            s.deathTime = le.field_6213;
            s.swingHand = le.field_6266 == null ? 0 : le.field_6266.ordinal();
        }
        return s;
    }

    private static int flag(boolean on, int flag) {
        return on ? flag : 0;
    }

    // --- items and particles ------------------------------------------------------------

    /** The stack as NBT bytes; an empty stack gives an empty compound, which decodes to EMPTY. */
    public static byte[] item(class_1799 stack, class_7225.class_7874 registries) {
        try {
            return nbt(stack.method_7960() ? new class_2487() : (class_2487) stack.method_57358(registries));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** The stack in the bytes; EMPTY when they hold none or cannot be read. */
    public static class_1799 item(byte[] data, class_7225.class_7874 registries) {
        class_2487 nbt = nbt(data);
        try {
            return nbt == null ? class_1799.field_8037 : class_1799.method_57359(registries, nbt);
        } catch (Exception e) {
            return class_1799.field_8037;
        }
    }

    /** The particle as NBT bytes; an empty array when it cannot be encoded. */
    public static byte[] particle(class_2394 particle, class_7225.class_7874 registries) {
        try {
            return class_2398.field_25125.encodeStart(registries.method_57093(class_2509.field_11560), particle)
                    .result().map(n -> nbt((class_2487) n)).orElse(new byte[0]);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** The particle in the bytes; null when they cannot be decoded. */
    public static class_2394 particle(byte[] data, class_7225.class_7874 registries) {
        class_2487 nbt = nbt(data);
        if (nbt == null) return null;
        try {
            return class_2398.field_25125.parse(registries.method_57093(class_2509.field_11560), nbt).result().orElse(null);
        } catch (Exception e) {
            return null;
        }
    }
}
