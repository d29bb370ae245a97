/*
 * Round-trips the replay format: ReplayWriter encodes events and interns strings into a zip,
 * ReplayData.load rebuilds per-entity tracks, camera samples and chunks, and ReplayWorld replays
 * block changes to any tick in either direction. Events are built with Enc, which writes a tick,
 * then an event type, then the fields in call order. For damaged files the test builds the zip by
 * hand (meta.json, strings.json and a deflated events.bin) to check that a torn stream keeps the
 * events before the tear, while unknown event types, newer format versions and non-zip files are
 * refused.
 */
package dev.zenrerex.core.replay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenrerex.core.replay.ReplayWriter.Enc;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The .mcreplay file: writing, loading, seeking the world, and damaged files. */
class ReplayTest {
    @TempDir
    Path dir;

    /**
     * Must list the strings in the same order as the strings.json written by zip(), so indexOf
     * yields the ids the loader resolves.
     */
    private static final List<String> STRINGS = List.of("minecraft:pig", "Pig");

    /**
     * Sets every field to a distinct non-default value so sameAs comparisons cover all of them;
     * only x and flags vary between calls.
     */
    private static EntityState state(double x, int flags) {
        EntityState s = new EntityState();
        s.x = x;
        s.y = 64;
        s.z = -3.5;
        s.yaw = 90;
        s.pitch = -10;
        s.headYaw = 95;
        s.bodyYaw = 92;
        s.pose = 5;
        s.flags = flags;
        s.limbPos = 1.5f;
        s.limbSpeed = 0.3f;
        s.handSwing = 0.25f;
        s.hurtTime = 10;
        s.deathTime = 200;
        s.swingHand = 1;
        return s;
    }

    /** A chunk of stone (1) with one dirt block (2), a pig that walks and despawns, a block change, a camera. */
    private static List<byte[]> events(ToIntFunction<String> str) throws IOException {
        // A section holds 16*16*16 = 4096 blocks, all stone here apart from the one at (1,2,3).
        SectionData sec = new SectionData();
        sec.blocks = new short[4096];
        Arrays.fill(sec.blocks, (short) 1);
        sec.blocks[SectionData.index(1, 2, 3)] = 2;
        // The section is written straight into the encoder's stream between the leading ints and
        // the trailing i(0), so the call order is the byte order.
        Enc chunk = new Enc(0, ReplayFormat.EV_CHUNK).i(0).i(0).i(0).i(1);
        sec.write(chunk.out);
        return List.of(chunk.i(0).bytes(),
                new Enc(0, ReplayFormat.EV_ENTITY_SPAWN).i(7).i(str.applyAsInt("minecraft:pig")).l(1).l(2)
                        .i(str.applyAsInt("Pig")).bytes(null).state(state(0, 0)).bytes(),
                new Enc(1, ReplayFormat.EV_ENTITY_STATE).i(7).state(state(1, ReplayFormat.F_SNEAK)).bytes(),
                new Enc(2, ReplayFormat.EV_ENTITY_STATE).i(7)
                        .state(state(3, ReplayFormat.F_SNEAK | ReplayFormat.F_BABY)).bytes(),
                new Enc(5, ReplayFormat.EV_BLOCK).i(1).i(2).i(3).i(9).i(2).bytes(),
                new Enc(6, ReplayFormat.EV_CAMERA).d(0.5).d(70).d(-2).f(45).f(10).bytes(),
                new Enc(8, ReplayFormat.EV_ENTITY_DESPAWN).i(7).bytes());
    }

    @Test
    void writtenReplayLoadsAndSeeksBothWays() throws IOException {
        Path file = dir.resolve("match" + ReplayFormat.EXT);
        // w::str interns each string into the writer's table and returns its id, which the events
        // embed.
        try (ReplayWriter w = new ReplayWriter(dir.resolve("tmp"))) {
            for (byte[] e : events(w::str)) w.event(e);
            ReplayMeta meta = new ReplayMeta();
            meta.durationTicks = 10;
            w.finish(meta, file);
            // No event may be dropped while writing.
            assertEquals(0, w.dropped());
        }
        ReplayData d = ReplayData.load(file);
        assertEquals(10, d.meta.durationTicks);
        ReplayData.EntityTrack pig = d.entities.get(7);
        assertEquals(List.of("minecraft:pig", "Pig"), List.of(pig.type, pig.name));
        // The pig is alive through tick 7 and gone from tick 8, when it despawns.
        assertTrue(pig.aliveAt(7));
        assertFalse(pig.aliveAt(8));
        assertTrue(pig.stateAt(2).sameAs(state(3, ReplayFormat.F_SNEAK | ReplayFormat.F_BABY)));
        // After the last recorded state the track keeps returning that state.
        assertTrue(pig.stateAt(9).has(ReplayFormat.F_BABY));
        // Halfway between tick 1 (x=1) and tick 2 (x=3), the position interpolates to 2.
        assertEquals(2, pig.stateAt(1.5).x, 1e-9);
        assertArrayEquals(new double[] {0.5, 70, -2, 45, 10}, d.camera.at(6, true), 1e-9);

        ReplayWorld world = new ReplayWorld(d);
        world.seek(10);
        // Seeking past tick 5 applies the change to 9; every other block of the section stays
        // stone.
        assertEquals(List.of(9, 1), List.of(world.blockAt(1, 2, 3), world.blockAt(15, 15, 15)));
        // Seeking back to tick 4 must restore the block as it stood before the change.
        world.seek(4);
        assertEquals(2, world.blockAt(1, 2, 3));
        // y=20 lies outside the single loaded 16-high section, which reads as -1.
        assertEquals(-1, world.blockAt(1, 20, 3));
    }

    @Test
    void anyChangeOfAnEntityIsRecorded() throws IllegalAccessException {
        EntityState a = state(3, ReplayFormat.F_SNEAK);
        assertTrue(a.sameAs(state(3, ReplayFormat.F_SNEAK)));
        for (Field f : EntityState.class.getFields()) {
            EntityState b = state(3, ReplayFormat.F_SNEAK);
            // Doubles and floats move by 0.001; every other field is treated as an int and gets
            // its low bit flipped.
            if (f.getType() == double.class) f.setDouble(b, f.getDouble(b) + 0.001);
            else if (f.getType() == float.class) f.setFloat(b, f.getFloat(b) + 0.001f);
            else f.setInt(b, f.getInt(b) ^ 1);
            assertFalse(a.sameAs(b), f.getName());
        }
    }

    /**
     * The events are deflated with finish() rather than close(), because closing would also close
     * the zip stream, which try-with-resources closes instead.
     */
    private Path zip(String name, byte[] events) throws IOException {
        Path f = dir.resolve(name + ReplayFormat.EXT);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            zip.write("{}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("strings.json"));
            zip.write("[\"minecraft:pig\", \"Pig\"]".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("events.bin"));
            DeflaterOutputStream def = new DeflaterOutputStream(zip);
            def.write(events);
            def.finish();
        }
        return f;
    }

    @Test
    void damagedReplaysKeepWhatCameBeforeTheDamageOrAreRefused() throws IOException {
        // Encoded with STRINGS::indexOf so the ids match the hand-written string table.
        List<byte[]> ev = events(STRINGS::indexOf);
        ByteArrayOutputStream torn = new ByteArrayOutputStream();
        for (byte[] e : ev.subList(0, 3)) torn.write(e);
        // Three whole events, then the second pig state without its last byte.
        torn.write(ev.get(3), 0, ev.get(3).length - 1);
        ReplayData d = ReplayData.load(zip("torn", torn.toByteArray()));
        // The spawn and the tick-1 state survive and the torn state is dropped, so x stays at 1
        // afterwards.
        assertEquals(2, d.entities.get(7).count);
        assertEquals(1, d.entities.get(7).stateAt(5).x);
        assertEquals(1, d.chunks.size());
        // Torn after an event's tick, before its type.
        torn.reset();
        for (byte[] e : ev.subList(0, 3)) torn.write(e);
        // Only the first 4 bytes of the fourth event, its tick, survive the tear.
        torn.write(ev.get(3), 0, 4);
        assertEquals(2, ReplayData.load(zip("tick", torn.toByteArray())).entities.get(7).count);

        byte[] unknown = ev.get(4).clone();
        // Offset 4, right after the tick, holds the event type; a type the loader does not know
        // makes the load fail rather than stop early.
        unknown[4] = 99;
        assertThrows(IOException.class, () -> ReplayData.load(zip("unknown", unknown)));
        Path newer = dir.resolve("newer" + ReplayFormat.EXT);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(newer))) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            // A meta.json that declares a newer format version is refused.
            zip.write("{\"formatVersion\": 2}".getBytes(StandardCharsets.UTF_8));
        }
        assertThrows(IOException.class, () -> ReplayData.load(newer));
        // Text that is not a zip archive must also give IOException.
        Path text = Files.writeString(dir.resolve("text" + ReplayFormat.EXT), "not a zip");
        assertThrows(IOException.class, () -> ReplayData.load(text));
    }
}
