package dev.zenrerex.mc.replay;

import com.mojang.authlib.GameProfile;

import dev.zenrerex.core.replay.EntityState;
import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.replay.ReplayFormat;
import dev.zenrerex.mixin.LimbAnimatorAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_745;
import net.minecraft.class_7923;

/**
 * Client-side stand-ins for the recorded entities: one per entity track alive at the viewed tick,
 * created on first sight in the client world and posed from the recording.
 */
final class Puppets {
    private static final class_1304[] SLOTS = class_1304.values();
    private static final class_4050[] POSES = class_4050.values();
    private static final class_1268[] HANDS = class_1268.values();

    private final ReplayData data;
    private final Map<Integer, Puppet> puppets = new HashMap<>();

    /** An entity and the equipment NBT it wears, per slot (compared by identity). */
    private static final class Puppet {
        final class_1297 entity;
        final byte[][] equipment = new byte[SLOTS.length][];

        Puppet(class_1297 entity) { this.entity = entity; }
    }

    Puppets(ReplayData data) { this.data = data; }

    /**
     * The entities alive at the tick, posed. Skips the recording player when hidePlayer, and the
     * insideEntity (a negative id is the recording player). Empty without a client world.
     */
    Iterable<class_1297> pose(double tick, boolean hidePlayer, int insideEntity) {
        int t = (int) Math.floor(tick);
        List<ReplayData.EntityTrack> alive = data.aliveAt(t);
        Set<Integer> ids = new HashSet<>();
        for (ReplayData.EntityTrack track : alive) ids.add(track.id);
        // Entities whose track ended are dropped; they are created anew if it starts again.
        puppets.keySet().retainAll(ids);
        List<class_1297> out = new ArrayList<>();
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return out;
        int player = data.meta.playerEntityId;
        int inside = insideEntity < 0 ? player : insideEntity;
        for (ReplayData.EntityTrack track : alive) {
            if (track.id == inside || hidePlayer && track.id == player) continue;
            EntityState s = track.stateAt(tick);
            if (s == null) continue;
            Puppet p = puppets.get(track.id);
            if (p == null) {
                class_1297 e = create(track, world);
                // An unknown type gets no puppet and is tried again on the next pose.
                if (e == null) continue;
                p = new Puppet(e);
                puppets.put(track.id, p);
            }
            apply(p.entity, s);
            if (p.entity instanceof class_1309 le) equip(p, le, track, t, world);
            out.add(p.entity);
        }
        return out;
    }

    private static class_1297 create(ReplayData.EntityTrack track, class_638 world) {
        if ("minecraft:player".equals(track.type)) return new class_745(world, new GameProfile(track.uuid, track.name));
        class_2960 id = class_2960.method_12829(track.type);
        if (id == null) return null;
        return class_7923.field_41177.method_55841(id).map(class_6880::comp_349)
                .map(type -> type.method_5883(world)).orElse(null);
    }

    private static void apply(class_1297 e, EntityState s) {
        e.method_5814(s.x, s.y, s.z);
        e.method_36456(s.yaw);
        e.method_36457(s.pitch);
        e.method_5847(s.headYaw);
        e.method_5636(s.bodyYaw);
        e.method_18380(s.pose < POSES.length ? POSES[s.pose] : POSES[0]);
        e.method_24830(s.has(ReplayFormat.F_ON_GROUND));
        e.method_5660(s.has(ReplayFormat.F_SNEAK));
        e.method_5648(s.has(ReplayFormat.F_INVISIBLE));
        e.method_5834(s.has(ReplayFormat.F_GLOWING));
        e.method_20803(s.has(ReplayFormat.F_FIRE) ? 1 : 0);
        if (e instanceof class_1308 m) m.method_7217(s.has(ReplayFormat.F_BABY));
        if (e instanceof class_1309 le) {
            LimbAnimatorAccessor limbs = (LimbAnimatorAccessor) le.field_42108;
            limbs.zenrerex$setPos(s.limbPos);
            limbs.zenrerex$setSpeed(s.limbSpeed);
            limbs.zenrerex$setPrevSpeed(s.limbSpeed);
            // Both swing values, so the renderer's interpolation between them gives this one.
            le.field_6229 = s.handSwing;
            le.field_6251 = s.handSwing;
            le.field_6266 = HANDS[s.swingHand < HANDS.length ? s.swingHand : 0];
            le.field_6235 = s.hurtTime;
            le.field_6213 = s.deathTime;
        }
    }

    /** Equipment as of the tick; a slot is decoded again only when its recorded NBT changes. */
    private static void equip(Puppet p, class_1309 le, ReplayData.EntityTrack track, int tick, class_638 world) {
        for (int i = 0; i < SLOTS.length; i++) {
            byte[] nbt = track.equipmentAt(tick, i);
            if (nbt == p.equipment[i]) continue;
            p.equipment[i] = nbt;
            le.method_5673(SLOTS[i], nbt == null ? class_1799.field_8037 : McCodec.item(nbt, world.method_30349()));
        }
    }

    void clear() { puppets.clear(); }
}
