/*
 * Sets up a player and a pig in a flat class_638 world, checks that McCodec.state captures their
 * fields and flags, then writes them as spawn, equip and despawn events into a replay. Puppets
 * built from that replay are posed at chosen ticks while the client's world is swapped for the
 * test world, and byType compares which entity types come back for each skip argument. The
 * previous client world is put back in the finally block.
 */
package dev.zenrerex.mc.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenrerex.core.replay.EntityState;
import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.replay.ReplayFormat;
import dev.zenrerex.core.replay.ReplayMeta;
import dev.zenrerex.core.replay.ReplayWriter;
import dev.zenrerex.core.replay.ReplayWriter.Enc;
import dev.zenrerex.mixin.LimbAnimatorAccessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_638;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Recorded entities come back as posed puppets, minus those the render options skip. */
class PuppetsTest {
    @TempDir
    Path dir;

    @Test
    void entityStatesRoundTripAndInsideEntityIsSkipped() throws IOException {
        class_638 world = class_638.flat();
        class_746 player = world.addPlayer("Alex");
        player.method_5814(1.5, -60, 2.25);
        player.method_36456(90);
        player.method_36457(-20);
        player.method_5847(80);
        player.method_5636(70);
        player.method_18380(class_4050.CROUCHING);
        player.method_5660(true);
        player.method_5648(true);
        player.method_20803(40);
        ((LimbAnimatorAccessor) player.field_42108).zenrerex$setPos(1.5f);
        ((LimbAnimatorAccessor) player.field_42108).zenrerex$setSpeed(0.4f);
        player.field_6229 = 0.5f;
        player.field_6266 = class_1268.OFF_HAND;
        player.field_6235 = 7;
        class_1799 sword = new class_1799(class_1802.field_8802, 1);
        player.method_5673(class_1304.MAINHAND, sword);
        class_1308 pig = null;
        // The flat world already holds a class_1308; the last one found is used as the pig.
        for (class_1297 e : world.method_18112()) if (e instanceof class_1308 m) pig = m;
        pig.method_7217(true);
        pig.method_5834(true);
        // Every value set above must come back in the state.
        EntityState s = McCodec.state(player);
        assertEquals(List.of(1.5, -60.0, 2.25), List.of(s.x, s.y, s.z));
        assertEquals(List.of(90f, -20f, 80f, 70f, 1.5f, 0.4f), List.of(s.yaw, s.pitch, s.headYaw, s.bodyYaw, s.limbPos, s.limbSpeed));
        // The flags are compared as an exact bitmask: only sneak, fire and invisible for the
        // player, only glowing and baby for the pig, so any extra bit fails.
        assertEquals(ReplayFormat.F_SNEAK | ReplayFormat.F_FIRE | ReplayFormat.F_INVISIBLE, s.flags);
        assertEquals(ReplayFormat.F_GLOWING | ReplayFormat.F_BABY, McCodec.state(pig).flags);

        Path file = dir.resolve("r" + ReplayFormat.EXT);
        try (ReplayWriter w = new ReplayWriter(dir.resolve("tmp"))) {
            // Every entity spawns at tick 0 with its id, registry type, both UUID halves, a name
            // (Alex only for the player), an empty byte payload and its current state.
            for (class_1297 e : world.method_18112()) {
                w.event(new Enc(0, ReplayFormat.EV_ENTITY_SPAWN).i(e.method_5628())
                        .i(w.str(class_7923.field_41177.method_10221(e.method_5864()).toString()))
                        .l(e.method_5667().getMostSignificantBits()).l(e.method_5667().getLeastSignificantBits())
                        .i(w.str(e == player ? "Alex" : "")).bytes(new byte[0]).state(McCodec.state(e)).bytes());
            }
            // The sword is stored as McCodec item bytes under the MAINHAND slot ordinal.
            w.event(new Enc(0, ReplayFormat.EV_ENTITY_EQUIP).i(player.method_5628()).b(class_1304.MAINHAND.ordinal())
                    .bytes(McCodec.item(sword, world.method_30349())).bytes());
            // The pig despawns at tick 8, so poses after that no longer include it.
            w.event(new Enc(8, ReplayFormat.EV_ENTITY_DESPAWN).i(pig.method_5628()).bytes());
            ReplayMeta meta = new ReplayMeta();
            meta.playerEntityId = player.method_5628();
            meta.durationTicks = 10;
            w.finish(meta, file);
        }

        class_310 client = class_310.method_1551();
        class_638 before = client.field_1687;
        // Puppets is built while the test world is the client's world; the original comes back in
        // finally even when an assertion fails.
        client.field_1687 = world;
        try {
            Puppets puppets = new Puppets(ReplayData.load(file));
            // At tick 5 with the default insideEntity both entities are posed, and each must match
            // its recorded state by sameAs.
            Map<String, class_1297> all = byType(puppets.pose(5, false, new RenderOptions().insideEntity));
            assertEquals(Set.of("player", "pig"), all.keySet());
            assertTrue(McCodec.state(all.get("player")).sameAs(McCodec.state(player)));
            assertTrue(McCodec.state(all.get("pig")).sameAs(McCodec.state(pig)));
            class_745 alex = assertInstanceOf(class_745.class, all.get("player"));
            assertEquals("Alex", alex.method_7334().getName());
            // The equipped stack must match the recorded sword under method_7973.
            assertTrue(class_1799.method_7973(sword, alex.method_6118(class_1304.MAINHAND)));

            // With -1 the player is left out and the pig kept; true with Integer.MAX_VALUE gives
            // the same result.
            assertEquals(Set.of("pig"), byType(puppets.pose(5, false, -1)).keySet());
            assertEquals(Set.of("pig"), byType(puppets.pose(5, true, Integer.MAX_VALUE)).keySet());
            // Passing the pig's id leaves the pig out; at tick 9, after its despawn at 8, only the
            // player remains.
            assertEquals(Set.of("player"), byType(puppets.pose(5, false, pig.method_5628())).keySet());
            assertEquals(Set.of("player"), byType(puppets.pose(9, false, Integer.MAX_VALUE)).keySet());
        } finally {
            client.field_1687 = before;
        }
    }

    private static Map<String, class_1297> byType(Iterable<class_1297> puppets) {
        Map<String, class_1297> out = new HashMap<>();
        // Keys are the registry id without its namespace, such as player; a second entity of the
        // same type would replace the first.
        for (class_1297 e : puppets) out.put(class_7923.field_41177.method_10221(e.method_5864()).method_12832(), e);
        return out;
    }
}
