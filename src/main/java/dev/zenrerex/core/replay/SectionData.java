/*
 * Holds one 16x16x16 section's block ids, sky light, block light and biome, and converts it to and
 * from a compact binary form. write emits a flags byte naming which arrays follow, then the biome,
 * then a palette of block ids in first-seen order with per-block data sized to that palette, then
 * the raw light arrays. read consumes exactly that sequence and rebuilds every array whose flag is
 * set.
 */
package dev.zenrerex.core.replay;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;

/** Mutable copy of one 16x16x16 section. Block ids are stored as shorts; light is stored as nibble arrays. */
public final class SectionData {
    /** index = (y&15)<<8 | (z&15)<<4 | (x&15). May be null. */
    public short[] blocks;
    /**
     * Nibble arrays with two 4-bit values per byte; read allocates exactly 2048 bytes for each,
     * enough for 4096 entries.
     */
    public byte[] sky, blockLight;
    public int biome = -1;

    /**
     * Out-of-range or negative coordinates wrap through the mask; for example x=1, y=2, z=3 gives
     * 512 + 48 + 1 = 561.
     */
    public static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    /** Nibble helper: returns 0-15 or -1 if absent. */
    public static int nibble(byte[] arr, int idx) {
        if (arr == null) return -1;
        int b = arr[idx >> 1];
        // Even indices take the low four bits and odd indices the high four bits, so index 5 reads
        // the high half of byte 2.
        return (idx & 1) == 0 ? (b & 0xF) : ((b >> 4) & 0xF);
    }

    public SectionData copy() {
        SectionData s = new SectionData();
        // Each array is cloned, so edits to the copy leave this section unchanged.
        s.blocks = blocks == null ? null : blocks.clone();
        s.sky = sky == null ? null : sky.clone();
        s.blockLight = blockLight == null ? null : blockLight.clone();
        s.biome = biome;
        return s;
    }

    /** Compact form: flags byte, biome, then the non-null arrays; blocks are written via a palette. */
    public void write(DataOutput out) throws IOException {
        int flags = (blocks != null ? ReplayFormat.SEC_BLOCKS : 0) | (sky != null ? ReplayFormat.SEC_SKY : 0)
                | (blockLight != null ? ReplayFormat.SEC_BLOCKLIGHT : 0);
        out.writeByte(flags);
        out.writeInt(biome);
        if (blocks != null) {
            // palette: most sections have few distinct states -> byte indices
            LinkedHashMap<Short, Integer> pal = new LinkedHashMap<>();
            // putIfAbsent with the current size gives each new id the next index in first-seen
            // order; ids 7, 7, 3 map to 7→0 and 3→1.
            for (short b : blocks) pal.putIfAbsent(b, pal.size());
            out.writeShort(pal.size());
            // Ids are written as unsigned ints, and read narrows them back with a short cast.
            for (Short s : pal.keySet()) out.writeInt(s & 0xFFFF);
            // a single-entry palette needs no per-block data
            if (pal.size() > 1) {
                // Up to 256 entries fit a byte index. Above that, raw shorts are written, and read
                // uses the palette only for its size.
                if (pal.size() <= 256) {
                    byte[] data = new byte[4096];
                    // These loops assume blocks holds 4096 entries.
                    for (int i = 0; i < 4096; i++) data[i] = (byte) (int) pal.get(blocks[i]);
                    out.write(data);
                } else {
                    for (int i = 0; i < 4096; i++) out.writeShort(blocks[i]);
                }
            }
        }
        if (sky != null) out.write(sky);
        if (blockLight != null) out.write(blockLight);
    }

    public static SectionData read(DataInput in) throws IOException {
        SectionData s = new SectionData();
        int flags = in.readUnsignedByte();
        s.biome = in.readInt();
        if ((flags & ReplayFormat.SEC_BLOCKS) != 0) {
            int n = in.readUnsignedShort();
            short[] pal = new short[n];
            for (int i = 0; i < n; i++) pal[i] = (short) in.readInt();
            s.blocks = new short[4096];
            // A single-entry palette has no per-block bytes in the stream, matching write, so the
            // one id fills the section.
            if (n == 1) {
                Arrays.fill(s.blocks, pal[0]);
            } else if (n <= 256) {
                byte[] data = new byte[4096];
                in.readFully(data);
                // Masking with 0xFF turns the stored signed byte back into a palette index from 0
                // to 255.
                for (int i = 0; i < 4096; i++) s.blocks[i] = pal[data[i] & 0xFF];
            } else {
                for (int i = 0; i < 4096; i++) s.blocks[i] = in.readShort();
            }
        }
        if ((flags & ReplayFormat.SEC_SKY) != 0) { s.sky = new byte[2048]; in.readFully(s.sky); }
        if ((flags & ReplayFormat.SEC_BLOCKLIGHT) != 0) { s.blockLight = new byte[2048]; in.readFully(s.blockLight); }
        return s;
    }
}
