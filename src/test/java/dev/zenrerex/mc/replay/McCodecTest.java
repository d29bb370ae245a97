/*
 * Checks McCodec against a flat class_638 world and its registries: block states and a particle
 * survive encoding and decoding, and malformed input yields a default or null instead of an
 * exception.
 */
package dev.zenrerex.mc.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_5455;
import net.minecraft.class_638;
import org.junit.jupiter.api.Test;

/** Block states, NBT, items and particles as the replay file stores them. */
class McCodecTest {
    private final class_638 world = class_638.flat();
    private final class_5455 reg = world.method_30349();

    @Test
    void statesAndParticlesRoundTrip() {
        class_2680 log = world.method_8320(new class_2338(3, -60, 3));
        assertEquals("minecraft:oak_log[axis=x]", McCodec.stateString(log));
        // Each state string must parse back to the identical instance, for the log, the block at
        // (0, -61, 0) and the one at (0, 0, 0).
        for (class_2680 s : List.of(log, world.method_8320(new class_2338(0, -61, 0)), world.method_8320(new class_2338(0, 0, 0)))) {
            assertSame(s, McCodec.parseState(McCodec.stateString(s)));
        }
        // The particle is encoded, decoded, and must come back as the same registry instance.
        assertSame(class_2398.field_11240, McCodec.particle(McCodec.particle(class_2398.field_11240, reg), reg));
    }

    @Test
    void badPayloadsFallBack() {
        class_2680 air = class_2246.field_10124.method_9564();
        // An unknown block and an empty string both give the default state of field_10124.
        assertSame(air, McCodec.parseState("minecraft:no_such_block[axis=x]"));
        assertSame(air, McCodec.parseState(""));
        // A known block with a bad property value and an unknown property falls back to that
        // block's default state rather than to air.
        assertSame(class_2246.field_10431.method_9564(), McCodec.parseState("minecraft:oak_log[axis=w,age=1]"));

        class_2487 nbt = new class_2487();
        nbt.method_10582("id", "minecraft:chest");
        byte[] ok = McCodec.nbt(nbt);
        assertEquals("minecraft:chest", McCodec.nbt(ok).method_10558("id"));
        // Empty input, random bytes and a valid payload one byte short all decode to null, for NBT
        // and for particles.
        for (byte[] bad : List.of(new byte[0], new byte[] {1, 2, 3}, Arrays.copyOf(ok, ok.length - 1))) {
            assertNull(McCodec.nbt(bad));
            assertNull(McCodec.particle(bad, reg));
        }

        // Even the empty stack encodes to some bytes, and those decode back to the same shared
        // instance.
        byte[] empty = McCodec.item(class_1799.field_8037, reg);
        assertNotEquals(0, empty.length);
        assertSame(class_1799.field_8037, McCodec.item(empty, reg));
    }
}
