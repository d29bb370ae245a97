package dev.zenrerex.core.replay;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The replay-viewer world model: section storage + an incremental tick cursor (forward via event apply,
 * backward via local restore-from-keyframe) + real per-section light (cloned from keyframes and live
 * light updates). No Minecraft types.
 */
public final class ReplayWorld {
    private final ReplayData d;
    // The current viewer world: 16³ sections, lit (cloned from capture + live light).
    private final Map<Long, SectionData> sections = new HashMap<>();
    /**
     * Per loaded chunk: lowest section Y and section count, including sections the capture left
     * null. An entry here is what hasChunk tests and what removeChunk walks.
     */
    private final Map<Long, Integer> chunkMinSection = new HashMap<>();
    private final Map<Long, Integer> chunkSectionCount = new HashMap<>();
    private final Map<Long, byte[]> blockEntities = new HashMap<>(); // posKey -> nbt
    private final Set<Long> dirtySections = new HashSet<>();
    private final Set<Long> dirtyChunks = new HashSet<>(); // chunks whose entry/border layers need re-upload
    /**
     * -1 means nothing has been applied yet, so the first seek always goes forward, even to tick
     * 0.
     */
    private int tick = -1;
    /**
     * Invariant: events [0, worldPtr) are exactly the applied ones. This needs worldTick in
     * ascending order.
     */
    private int worldPtr; // next world event index to apply (time-sorted order)

    public ReplayWorld(ReplayData d) { this.d = d; }

    public int tick() { return tick; }

    /** Underlying replay data. Read-only. */
    public ReplayData data() { return d; }

    /** Block id at world coords from the current world (-1 if the section or its blocks are absent). */
    public int blockAt(int x, int y, int z) {
        SectionData s = sections.get(ReplayFormat.sectionKey(x >> 4, y >> 4, z >> 4));
        if (s == null || s.blocks == null) return -1;
        return s.blocks[SectionData.index(x, y, z)] & 0xffff;
    }

    /** Underlying section (for client mesh/light packing). Null = absent. Read-only. */
    public SectionData section(int sx, int sy, int sz) { return sections.get(ReplayFormat.sectionKey(sx, sy, sz)); }

    /** All section keys currently in the world (for the painter to find dirty/visible sections). */
    public Set<Long> sectionKeys() { return sections.keySet(); }

    public boolean hasChunk(int cx, int cz) { return chunkMinSection.containsKey(ReplayFormat.chunkKey(cx, cz)); }

    /** Current block entities as posKey -> NBT bytes. Read-only view. */
    public Map<Long, byte[]> blockEntities() { return blockEntities; }

    /** Sections changed since last call (for incremental client re-packing). */
    public Set<Long> drainDirty() { Set<Long> out = new HashSet<>(dirtySections); dirtySections.clear(); return out; }

    /** Chunks whose border/entry exposure changed since last call. */
    public Set<Long> drainDirtyChunks() { Set<Long> out = new HashSet<>(dirtyChunks); dirtyChunks.clear(); return out; }

    // ---------------- timeline control ----------------

    /** Seek to a tick. Forward = apply; backward = heal keyframed chunks, then undo from there. */
    public void seek(int target) {
        // Negative targets clamp to 0, so tick is -1 only before the first seek.
        target = Math.max(0, target);
        if (target == tick) return;
        if (tick < 0 || target > tick) forwardTo(target); else backwardTo(target);
        tick = target;
    }

    private void forwardTo(int target) {
        // Applies every event with tick <= target. Events with equal ticks go in array order.
        while (worldPtr < d.worldCount && d.worldTick[worldPtr] <= target) {
            apply(worldPtr);
            worldPtr++;
        }
    }

    private void apply(int i) {
        int ref = d.worldRef[i];
        switch (d.worldKind[i]) {
            // Kinds are 0 chunk load, 1 unload (u[1], u[2] are chunk x, z), 2 block change, 3
            // light and 4 block entity. Any other kind is skipped.
            case ReplayData.W_CHUNK -> loadCapture(d.chunks.get(ref));
            case ReplayData.W_UNLOAD -> { int[] u = d.unloads.get(ref); removeChunk(u[1], u[2]); }
            case ReplayData.W_BLOCK -> setBlock(d.blocks.x[ref], d.blocks.y[ref], d.blocks.z[ref], d.blocks.newId[ref]);
            case ReplayData.W_LIGHT -> applyLight(d.lights.get(ref));
            case ReplayData.W_BLOCK_ENTITY -> {
                ReplayData.BlockEntityUpdate u = d.blockEntityUpdates.get(ref);
                long k = ReplayData.posKey(u.x(), u.y(), u.z());
                // An empty NBT payload means the block entity was removed.
                if (u.nbt().length == 0) blockEntities.remove(k);
                else blockEntities.put(k, u.nbt());
                dirtySections.add(ReplayFormat.sectionKey(u.x() >> 4, u.y() >> 4, u.z() >> 4));
            }
        }
    }

    // Scrub back: chunks with loads/unloads in the undone range are rebuilt from their latest capture <= target
    // plus their block-change history; block changes in other chunks are reverted in place. Light and block
    // entities outside rebuilt chunks are restored from the latest capture and the updates that follow it.
    private void backwardTo(int target) {
        // Walk the consumed range (target, tick] and collect affected scopes (chunks for block/load, sections for light).
        Set<Long> rebuild = new HashSet<>();
        Set<Long> lightSections = new HashSet<>();
        Set<Long> bePositions = new HashSet<>();
        // Undo newest first, stopping at the first event with tick <= target. This mirrors
        // forwardTo's condition, so pointer and world stay in step.
        while (worldPtr > 0 && d.worldTick[worldPtr - 1] > target) {
            int i = worldPtr - 1;
            int ref = d.worldRef[i];
            switch (d.worldKind[i]) {
                case ReplayData.W_CHUNK -> { ReplayData.ChunkCapture c = d.chunks.get(ref); rebuild.add(ReplayFormat.chunkKey(c.cx, c.cz)); }
                case ReplayData.W_UNLOAD -> { int[] u = d.unloads.get(ref); rebuild.add(ReplayFormat.chunkKey(u[1], u[2])); }
                case ReplayData.W_BLOCK -> {
                    long ck = ReplayFormat.chunkKey(d.blocks.x[ref] >> 4, d.blocks.z[ref] >> 4);
                    // Reverting newest-to-oldest leaves the oldId of the earliest undone change. A
                    // chunk can join rebuild after some of its changes were already reverted here;
                    // the rebuild overwrites those.
                    if (!rebuild.contains(ck)) setBlock(d.blocks.x[ref], d.blocks.y[ref], d.blocks.z[ref], d.blocks.oldId[ref]); // revert
                }
                case ReplayData.W_LIGHT -> { ReplayData.LightUpdate l = d.lights.get(ref); lightSections.add(ReplayFormat.sectionKey(l.sx(), l.sy(), l.sz())); }
                case ReplayData.W_BLOCK_ENTITY -> {
                    ReplayData.BlockEntityUpdate u = d.blockEntityUpdates.get(ref);
                    bePositions.add(ReplayData.posKey(u.x(), u.y(), u.z()));
                }
            }
            worldPtr--;
        }
        // Rebuild affected chunks from their keyframe + change history.
        for (long ck : rebuild) rebuildChunk(ReplayFormat.chunkX(ck), ReplayFormat.chunkZ(ck), target);
        // Restore light for sections whose chunk wasn't rebuilt (rebuild already restored its light).
        for (long sk : lightSections) {
            long ck = ReplayFormat.chunkKey(ReplayFormat.sectionX(sk), ReplayFormat.sectionZ(sk));
            if (rebuild.contains(ck)) continue;
            restoreLight(sk, target);
        }
        for (long pk : bePositions) {
            int x = ReplayData.posX(pk), z = ReplayData.posZ(pk);
            long ck = ReplayFormat.chunkKey(x >> 4, z >> 4);
            if (rebuild.contains(ck)) continue;
            restoreBlockEntity(pk, target);
        }
    }

    private void rebuildChunk(int cx, int cz, int target) {
        long ck = ReplayFormat.chunkKey(cx, cz);
        // Removed first, so with no capture <= target, or an unload after it, the chunk stays
        // absent.
        removeChunk(cx, cz);
        List<Integer> caps = d.chunkCapturesByChunk.get(ck);
        if (caps == null) return;
        ReplayData.ChunkCapture best = null;
        for (int idx : caps) {
            ReplayData.ChunkCapture c = d.chunks.get(idx);
            // Picks the latest capture at or before target. On equal ticks the later list entry
            // wins.
            if (c.tick <= target && (best == null || c.tick >= best.tick)) best = c;
        }
        if (best == null) return;
        // If the chunk was unloaded after that keyframe, it stays removed at this target.
        List<Integer> unl = d.unloadsByChunk.get(ck);
        // u[0] is the unload tick. An unload in (best.tick, target] means the chunk is gone at
        // target.
        if (unl != null) for (int idx : unl) { int ut = d.unloads.get(idx)[0]; if (ut > best.tick && ut <= target) return; }
        loadCapture(best); // blocks + base light
        // Replay block changes in this chunk in (best.tick, target].
        List<Integer> changes = d.blockChangesByChunk.get(ck);
        if (changes != null) for (int idx : changes) {
            int t = d.blocks.tick[idx];
            // Applied in list order, so the list must be time-ordered for the last change to win.
            if (t > best.tick && t <= target) setBlock(d.blocks.x[idx], d.blocks.y[idx], d.blocks.z[idx], d.blocks.newId[idx]);
        }
        // Refine light for this chunk's sections in (best.tick, target].
        for (int i = 0; i < best.sections.length; i++) restoreLightAfter(ReplayFormat.sectionKey(cx, best.minSection + i, cz), best.tick, target);
        // Replace block entities in this chunk from the keyframe and reapply updates in (best.tick, target].
        for (ReplayData.BlockEntityData be : best.blockEntities)
            restoreBlockEntityAfter(ReplayData.posKey(be.x(), be.y(), be.z()), best.tick, target);
        // Catches positions with updates but none in the keyframe. Positions already handled above
        // are replayed again to the same result. This scans every position in the replay for each
        // rebuilt chunk.
        for (Map.Entry<Long, List<Integer>> e : d.blockEntityUpdatesByPos.entrySet()) {
            long pk = e.getKey();
            // >> 4 floors, so x = -1 belongs to chunk -1, matching chunkKey elsewhere.
            if (ReplayData.posX(pk) >> 4 != cx || ReplayData.posZ(pk) >> 4 != cz) continue;
            restoreBlockEntityAfter(pk, best.tick, target);
        }
    }

    // ---------------- mutation ----------------

    private void loadCapture(ReplayData.ChunkCapture c) {
        long ck = ReplayFormat.chunkKey(c.cx, c.cz);
        removeChunk(c.cx, c.cz); // also removes its block entities, so stale-free
        // The count includes null sections, so removeChunk clears the full range.
        chunkMinSection.put(ck, c.minSection);
        chunkSectionCount.put(ck, c.sections.length);
        for (int i = 0; i < c.sections.length; i++) {
            SectionData s = c.sections[i];
            // A null section stays absent: blockAt gives -1 and setBlock ignores writes there.
            if (s == null) continue;
            long sk = ReplayFormat.sectionKey(c.cx, c.minSection + i, c.cz);
            // The world stores s.copy() rather than the keyframe object, which rebuildChunk and
            // restoreLight read again later.
            sections.put(sk, s.copy());
            markDirty(sk);
        }
        for (ReplayData.BlockEntityData be : c.blockEntities)
            blockEntities.put(ReplayData.posKey(be.x(), be.y(), be.z()), be.nbt());
        dirtyChunks.add(ck);
        // The chunk's border faces neighbour solids, so refresh those sections too.
        for (int[] o : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
            Integer min = chunkMinSection.get(ReplayFormat.chunkKey(c.cx + o[0], c.cz + o[1]));
            if (min == null) continue;
            int cnt = chunkSectionCount.get(ReplayFormat.chunkKey(c.cx + o[0], c.cz + o[1]));
            for (int i = 0; i < cnt; i++) dirtySections.add(ReplayFormat.sectionKey(c.cx + o[0], min + i, c.cz + o[1]));
        }
    }

    private void removeChunk(int cx, int cz) {
        long ck = ReplayFormat.chunkKey(cx, cz);
        Integer min = chunkMinSection.remove(ck);
        Integer cnt = chunkSectionCount.remove(ck);
        // loadCapture writes both maps together, so cnt is non-null whenever min is.
        if (min == null) return;
        for (int i = 0; i < cnt; i++) {
            long sk = ReplayFormat.sectionKey(cx, min + i, cz);
            if (sections.remove(sk) != null) dirtySections.add(sk);
        }
        // Block entities are keyed by position, so the chunk's ones are found by floor-dividing x
        // and z.
        blockEntities.keySet().removeIf(pk -> ReplayData.posX(pk) >> 4 == cx && ReplayData.posZ(pk) >> 4 == cz);
        dirtyChunks.add(ck);
    }

    private void setBlock(int x, int y, int z, int id) {
        long sk = ReplayFormat.sectionKey(x >> 4, y >> 4, z >> 4);
        SectionData s = sections.get(sk);
        if (s == null) return;
        if (s.blocks == null) return; // keyframe had no blocks (shouldn't, but safe)
        // Stored as short, and blockAt masks with 0xffff, so ids 0..65535 round-trip.
        s.blocks[SectionData.index(x, y, z)] = (short) id;
        markDirty(sk);
        // Border change → also refresh the neighbour sections whose faces this block touches.
        int lx = x & 15, ly = y & 15, lz = z & 15;
        if (lx == 0) markDirty(ReplayFormat.sectionKey((x >> 4) - 1, y >> 4, z >> 4));
        if (lx == 15) markDirty(ReplayFormat.sectionKey((x >> 4) + 1, y >> 4, z >> 4));
        if (ly == 0) markDirty(ReplayFormat.sectionKey(x >> 4, (y >> 4) - 1, z >> 4));
        if (ly == 15) markDirty(ReplayFormat.sectionKey(x >> 4, (y >> 4) + 1, z >> 4));
        if (lz == 0) markDirty(ReplayFormat.sectionKey(x >> 4, y >> 4, (z >> 4) - 1));
        if (lz == 15) markDirty(ReplayFormat.sectionKey(x >> 4, y >> 4, (z >> 4) + 1));
    }

    /** Mark a section dirty only if it exists (avoids re-packing/uploading empty ones each frame). */
    private void markDirty(long sk) { if (sections.containsKey(sk)) dirtySections.add(sk); }

    /**
     * A null sky or block array leaves that channel as it was. Arrays are cloned, so the world
     * never writes through to the update record.
     */
    private void applyLight(ReplayData.LightUpdate l) {
        long sk = ReplayFormat.sectionKey(l.sx(), l.sy(), l.sz());
        SectionData s = sections.get(sk);
        // Light for an absent section is dropped; a later load brings the keyframe light.
        if (s == null) return;
        if (l.sky() != null) s.sky = l.sky().clone();
        if (l.block() != null) s.blockLight = l.block().clone();
        dirtySections.add(sk);
        // a light change also alters how the border neighbours' faces are shaded — refresh them too.
        for (int[] o : new int[][]{{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}}) markDirty(ReplayFormat.sectionKey(l.sx() + o[0], l.sy() + o[1], l.sz() + o[2]));
    }

    /** Reset a section's light to its last keyframe light <= target, then reapply the light updates after it up to target. */
    private void restoreLight(long sk, int target) {
        SectionData s = sections.get(sk);
        if (s == null) return;
        // base light = last capture <= target for this section's chunk that holds this section.
        int sx = ReplayFormat.sectionX(sk), sy = ReplayFormat.sectionY(sk), sz = ReplayFormat.sectionZ(sk);
        long ck = ReplayFormat.chunkKey(sx, sz);
        List<Integer> caps = d.chunkCapturesByChunk.get(ck);
        int captureTick = -1;
        if (caps != null) for (int idx : caps) {
            ReplayData.ChunkCapture c = d.chunks.get(idx);
            // Keeps the latest capture <= target that actually contains this section. Captures
            // without it don't reset the light.
            if (c.tick <= target && c.tick >= captureTick) {
                int i = sy - c.minSection;
                if (i >= 0 && i < c.sections.length && c.sections[i] != null) {
                    captureTick = c.tick;
                    s.sky = c.sections[i].sky == null ? null : c.sections[i].sky.clone();
                    s.blockLight = c.sections[i].blockLight == null ? null : c.sections[i].blockLight.clone();
                }
            }
        }
        // With no such capture, captureTick stays -1, the current light is kept as the base and
        // every update up to target is reapplied.
        restoreLightAfter(sk, captureTick, target);
        dirtySections.add(sk);
    }

    private void restoreLightAfter(long sk, int afterTick, int target) {
        List<Integer> ups = d.lightsBySection.get(sk);
        if (ups == null) return;
        SectionData s = sections.get(sk);
        if (s == null) return;
        for (int idx : ups) {
            ReplayData.LightUpdate l = d.lights.get(idx);
            // Applied in list order; later updates within range overwrite earlier ones.
            if (l.tick() > afterTick && l.tick() <= target) {
                if (l.sky() != null) s.sky = l.sky().clone();
                if (l.block() != null) s.blockLight = l.block().clone();
            }
        }
    }

    private void restoreBlockEntity(long pk, int target) {
        int x = ReplayData.posX(pk), y = ReplayData.posY(pk), z = ReplayData.posZ(pk);
        long ck = ReplayFormat.chunkKey(x >> 4, z >> 4);
        byte[] val = null;
        int fromTick = -1;
        List<Integer> caps = d.chunkCapturesByChunk.get(ck);
        if (caps != null) for (int idx : caps) {
            ReplayData.ChunkCapture c = d.chunks.get(idx);
            if (c.tick <= target && c.tick >= fromTick) {
                // fromTick moves to the latest capture <= target even if that capture lacks this
                // position. val is reset each time, so absence there means no block entity.
                fromTick = c.tick;
                val = null;
                for (ReplayData.BlockEntityData be : c.blockEntities) if (be.x() == x && be.y() == y && be.z() == z) val = be.nbt();
            }
        }
        if (val != null) blockEntities.put(pk, val); else blockEntities.remove(pk);
        // Updates after that capture are replayed on top. With no capture, fromTick is -1 and all
        // updates up to target are replayed.
        restoreBlockEntityAfter(pk, fromTick, target);
        dirtySections.add(ReplayFormat.sectionKey(x >> 4, y >> 4, z >> 4));
    }

    private void restoreBlockEntityAfter(long pk, int afterTick, int target) {
        List<Integer> ups = d.blockEntityUpdatesByPos.get(pk);
        if (ups == null) return;
        for (int idx : ups) {
            ReplayData.BlockEntityUpdate u = d.blockEntityUpdates.get(idx);
            if (u.tick() > afterTick && u.tick() <= target) {
                if (u.nbt().length == 0) blockEntities.remove(pk); else blockEntities.put(pk, u.nbt());
            }
        }
    }

    /** Light level at a world coord: sky if sky=true else block. Missing section = 15 sky (open) / 0 block. */
    public int light(int x, int y, int z, boolean sky) {
        SectionData s = sections.get(ReplayFormat.sectionKey(x >> 4, y >> 4, z >> 4));
        if (s == null) return sky ? 15 : 0;
        int v = SectionData.nibble(sky ? s.sky : s.blockLight, SectionData.index(x, y, z));
        // A negative nibble means no stored array. Sky then reads full only in dimensions with sky
        // light; block light reads 0.
        if (v < 0) return sky ? (d.meta.hasSkyLight ? 15 : 0) : 0;
        return v;
    }
}
