/*
 * Loads a zipped recording into memory and answers tick-based queries for playback. load reads the
 * header through readMeta and then the string table, and streams events.bin through parse. parse
 * appends each event to a kind-specific list or array, and records chunk-touching ones on the
 * worldTick/worldKind/worldRef timeline through addWorld; buildIndexes then buckets those indices
 * by chunk, section or block position. Entity poses and the time, weather and camera series are
 * ascending tick arrays that floorIndex binary-searches, so lookups depend on events being
 * appended in nondecreasing tick order. meta must be set before parse runs, because parse may
 * write its duration.
 */
package dev.zenrerex.core.replay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** A recording loaded into memory: chunks, light, blocks and entities by tick, and the timelines for time/weather/camera. */
public final class ReplayData {

    /**
     * Set by load before parsing; parse and durationSeconds both dereference it.
     */
    public ReplayMeta meta;
    /**
     * Interned strings from strings.json; event payloads refer to them by int index, which str
     * resolves.
     */
    public List<String> strings = new ArrayList<>();

    // ---- chunk world events, kept in recorded (tick) order ----
    // Besides the recorded-order timeline, the index of each world event is
    // bucketed by the chunk, section or block position it touches (see
    // buildIndexes). Block changes stay in compact primitive arrays rather
    // than one object apiece.
    /** Entry kinds on the in-memory world timeline. */
    public static final int W_CHUNK = 0, W_UNLOAD = 1, W_BLOCK = 2, W_LIGHT = 3, W_BLOCK_ENTITY = 4;
    /** Chunk-touching entries in recorded (tick) order, as parallel arrays: kind says what it is, ref its index in the list or
     *  array that kind fills. */
    public int[] worldTick = new int[0];
    /**
     * Parallel to worldTick, holding one W_* constant per entry.
     */
    public byte[] worldKind = new byte[0];
    /**
     * For W_CHUNK an index into chunks, W_UNLOAD into unloads, W_BLOCK into the blocks arrays,
     * W_LIGHT into lights and W_BLOCK_ENTITY into blockEntityUpdates.
     */
    public int[] worldRef = new int[0];
    /**
     * Number of used entries; the three arrays are usually longer, so readers must stop here
     * rather than at the array length.
     */
    public int worldCount;
    /**
     * Captures in file order; worldRef and chunkCapturesByChunk hold indices into this list.
     */
    public final List<ChunkCapture> chunks = new ArrayList<>();
    public final List<int[]> unloads = new ArrayList<>(); // tick, cx, cz
    // Block changes in flat parallel arrays.
    public final BlockChanges blocks = new BlockChanges();
    public final List<LightUpdate> lights = new ArrayList<>();
    public final List<BlockEntityUpdate> blockEntityUpdates = new ArrayList<>();

    /** Indices into the kind-specific lists above, keyed by chunk column, section or block position. */
    public final Map<Long, List<Integer>> chunkCapturesByChunk = new HashMap<>();
    public final Map<Long, List<Integer>> unloadsByChunk = new HashMap<>();
    public final Map<Long, List<Integer>> blockChangesByChunk = new HashMap<>();
    /**
     * Keyed by ReplayFormat.sectionKey, not chunkKey.
     */
    public final Map<Long, List<Integer>> lightsBySection = new HashMap<>();
    /**
     * Keyed by posKey of the updated block.
     */
    public final Map<Long, List<Integer>> blockEntityUpdatesByPos = new HashMap<>();

    // ---- entities, by entity id ----
    public final Map<Integer, EntityTrack> entities = new LinkedHashMap<>();

    // ---- global timelines ----
    public final Series time = new Series(2);     // [time, dayTime]
    public final Series weather = new Series(2);  // [rain, thunder]
    public final Series camera = new Series(5);   // [x, y, z, yaw, pitch]
    public final List<ParticleEvent> particles = new ArrayList<>();
    public final List<SoundEvent> sounds = new ArrayList<>();
    /**
     * The tick is widened to double so it fits in the same array as the coordinates; the radius is
     * read as a float.
     */
    public final List<double[]> explosions = new ArrayList<>(); // tick, x, y, z, radius

    /** One captured chunk column. */
    public static final class ChunkCapture {
        public int tick;
        public int cx, cz;
        public int minSection;
        /**
         * Sized from the count in the event, so it is empty when that count is zero.
         */
        public SectionData[] sections;
        public final List<BlockEntityData> blockEntities = new ArrayList<>();
    }

    /**
     * Holds the raw NBT bytes exactly as readBytes returned them; an empty array is kept.
     */
    public record BlockEntityData(int x, int y, int z, byte[] nbt) {}

    /** All recorded block changes, as parallel arrays that grow geometrically. */
    public static final class BlockChanges {
        public int count;
        /**
         * Initial capacity 1024; only the first count slots hold data.
         */
        public int[] tick = new int[1024], x = new int[1024], y = new int[1024], z = new int[1024], newId = new int[1024], oldId = new int[1024];

        /**
         * When full, all six arrays double together (1024, 2048, 4096…), so index i refers to the
         * same change in each of them.
         */
        void add(int t, int bx, int by, int bz, int n, int o) {
            if (count == tick.length) {
                int c = count * 2;
                tick = Arrays.copyOf(tick, c);
                x = Arrays.copyOf(x, c);
                y = Arrays.copyOf(y, c);
                z = Arrays.copyOf(z, c);
                newId = Arrays.copyOf(newId, c);
                oldId = Arrays.copyOf(oldId, c);
            }
            tick[count] = t;
            x[count] = bx;
            y[count] = by;
            z[count] = bz;
            newId[count] = n;
            oldId[count] = o;
            count++;
        }
    }

    /**
     * Section coordinates; sky and block are 2048-byte arrays, or null when the event's flags
     * leave that layer out.
     */
    public record LightUpdate(int tick, int sx, int sy, int sz, byte[] sky, byte[] block) {}
    public record BlockEntityUpdate(int tick, int x, int y, int z, byte[] nbt) {}

    public record ParticleEvent(int tick, byte[] nbt, double x, double y, double z, float vx, float vy, float vz) {}
    public record SoundEvent(int tick, int id, int category, double x, double y, double z, float volume, float pitch) {}

    /** One tracked entity: its lifetimes (an id can be spawned again), its display data, and its pose over time. */
    public static final class EntityTrack {
        public int id;
        public String type;
        public UUID uuid;
        public String name;
        public byte[] nbt; // from the latest spawn that carried NBT
        /**
         * An open lifetime keeps despawnTick at Integer.MAX_VALUE until a despawn event closes it.
         */
        public final List<int[]> lifetimes = new ArrayList<>(); // {spawnTick, despawnTick}
        /**
         * Sample ticks, parallel to states; floorIndex needs them in ascending order.
         */
        public int[] ticks = new int[16];
        public EntityState[] states = new EntityState[16];
        public int count;
        public final List<Object[]> equipment = new ArrayList<>(); // {tick, slot, nbt}

        /**
         * Called by parse in file order. A second sample on the same tick replaces the first, so
         * with nondecreasing input ticks stays strictly increasing; both arrays double from 16
         * when full.
         */
        void add(int tick, EntityState s) {
            if (count > 0 && ticks[count - 1] == tick) { // keep the latest sample for a tick
                states[count - 1] = s;
                return;
            }
            if (count == ticks.length) {
                ticks = Arrays.copyOf(ticks, count * 2);
                states = Arrays.copyOf(states, count * 2);
            }
            ticks[count] = tick;
            states[count] = s;
            count++;
        }

        /** Whether this entity is spawned at tick. */
        public boolean aliveAt(int tick) {
            // Lifetimes are half-open: spawned at 10 and despawned at 30 means alive for ticks 10
            // through 29.
            for (int[] l : lifetimes) {
                if (tick >= l[0] && tick < l[1]) return true;
            }
            return false;
        }

        /** State at t, linearly interpolated between two consecutive-tick samples. */
        public EntityState stateAt(double t) {
            if (count == 0) return null;
            int tick = (int) Math.floor(t);
            int i = floorIndex(ticks, count, tick);
            // Before the first sample i is -1, and the first state is returned unchanged.
            if (i < 0) return states[0];
            EntityState a = states[i];
            // Example: samples at ticks 7 and 8 with t = 7.3 blend with f = 0.3; samples at 7 and
            // 9 leave no sample at 8, so tick 7's state is returned as is.
            if (i + 1 >= count || ticks[i + 1] != tick + 1) {
                return a; // not consecutive samples — snap to the recorded one
            }
            return lerp(a, states[i + 1], (float)(t - tick));
        }

        /** Equipment item NBT for a slot as of tick, or null if unknown by then. */
        public byte[] equipmentAt(int tick, int slot) {
            // Stays null if no entry for this slot has a tick at or before the requested one.
            byte[] best = null;
            int bestTick = Integer.MIN_VALUE;
            for (Object[] e : equipment) {
                int t = (int) e[0];
                // A full scan, since entries are not grouped by slot. Using >= means that among
                // entries with the same tick, the one appended last wins.
                if ((int) e[1] == slot && t <= tick && t >= bestTick) {
                    best = (byte[]) e[2];
                    bestTick = t;
                }
            }
            return best;
        }
    }

    /** A timestamped series in tick-indexed parallel arrays, replaying with linear interpolation. */
    public static final class Series {
        public final int dims;
        public int[] ticks = new int[64];
        public double[] values; // dims per sample
        public int count;

        Series(int dims) {
            this.dims = dims;
            // Starts with room for 64 samples; values stays dims times longer than ticks.
            this.values = new double[64 * dims];
        }

        /**
         * Only the first dims values of v are copied. Both arrays double together, keeping
         * values.length equal to ticks.length * dims.
         */
        void add(int tick, double... v) {
            if (count == ticks.length) {
                ticks = Arrays.copyOf(ticks, count * 2);
                values = Arrays.copyOf(values, count * 2 * dims);
            }
            ticks[count] = tick;
            System.arraycopy(v, 0, values, count * dims, dims);
            count++;
        }

        /** Value at a (fractional) tick: interpolates between the straddling samples, clamping at the ends. */
        public double[] at(double t, boolean lerp) {
            if (count == 0) return null;
            int tick = (int) Math.floor(t);
            int i = floorIndex(ticks, count, tick);
            // Before the first sample the index is clamped to 0, so the earliest value is
            // returned.
            if (i < 0) i = 0;
            double[] out = new double[dims];
            System.arraycopy(values, i * dims, out, 0, dims);
            // Interpolates only when the next sample is no later than floor(t)+1; across a wider
            // gap the earlier sample is held. Example: samples at 4 and 5 with t = 4.25 give f =
            // 0.25, while samples at 0 and 10 with t = 5 return sample 0 unchanged. The ticks[i+1]
            // > ticks[i] test keeps the divisor above zero.
            if (lerp && i + 1 < count && ticks[i + 1] <= tick + 1 && ticks[i + 1] > ticks[i]) {
                double f = (t - ticks[i]) / (ticks[i + 1] - ticks[i]);
                // Keeps f in [0, 1], so the result stays between the two samples.
                f = Math.max(0.0, Math.min(1.0, f));
                for (int d = 0; d < dims; d++) out[d] += (values[(i + 1) * dims + d] - out[d]) * f;
            }
            return out;
        }
    }

    /** Index of the last element with ticks[i] <= tick, or -1. */
    static int floorIndex(int[] ticks, int count, int tick) {
        // Binary search over the first count entries, which must be ascending. With duplicates it
        // returns the last one: for ticks [2,5,5,9], tick 5 gives 2, tick 1 gives -1 and tick 20
        // gives 3.
        int lo = 0, hi = count - 1, ans = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (ticks[mid] <= tick) {
                ans = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return ans;
    }

    static EntityState lerp(EntityState a, EntityState b, float f) {
        // Builds a fresh state, so neither recorded sample is modified.
        EntityState s = new EntityState();
        s.x = a.x + (b.x - a.x) * f;
        s.y = a.y + (b.y - a.y) * f;
        s.z = a.z + (b.z - a.z) * f;
        // Yaw angles go through lerpAngle so they turn the short way around.
        s.yaw = lerpAngle(a.yaw, b.yaw, f);
        s.pitch = a.pitch + (b.pitch - a.pitch) * f;
        s.headYaw = lerpAngle(a.headYaw, b.headYaw, f);
        s.bodyYaw = lerpAngle(a.bodyYaw, b.bodyYaw, f);
        // Discrete fields cannot be blended, so they switch from a to b at f = 0.5.
        s.pose = f < 0.5f ? a.pose : b.pose;
        s.flags = f < 0.5f ? a.flags : b.flags;
        s.limbPos = a.limbPos + (b.limbPos - a.limbPos) * f;
        s.limbSpeed = a.limbSpeed + (b.limbSpeed - a.limbSpeed) * f;
        // handSwing restarts with each swing; when it wraps (b below a), take b instead of sweeping backwards.
        s.handSwing = b.handSwing < a.handSwing ? b.handSwing : a.handSwing + (b.handSwing - a.handSwing) * f;
        // hurtTime, deathTime and swingHand are taken from a for the whole interval.
        s.hurtTime = a.hurtTime;
        s.deathTime = a.deathTime;
        s.swingHand = a.swingHand; // discrete
        return s;
    }

    static float lerpAngle(float a, float b, float f) {
        // d is the signed shortest difference, in [-180, 180). Example: a = 350 and b = 10 give
        // -340 % 360 = -340, then +540 = 200, %360 = 200 and -180 = 20; at f = 0.5 the result is
        // 360, not wrapped back into [0, 360).
        float d = ((b - a) % 360f + 540f) % 360f - 180f;
        return a + d * f;
    }

    // ---- lookups ----

    public String str(int id) {
        // Any id outside the table, negative ones included, resolves to the empty string.
        return id < 0 || id >= strings.size() ? "" : strings.get(id);
    }

    public double durationSeconds() {
        // 20 ticks per second, so 1200 ticks give 60.0.
        return meta.durationTicks / 20.0;
    }

    /** Reads only the header, without loading the whole recording. */
    public static ReplayMeta readMeta(Path file) throws IOException {
        // Opens its own ZipFile, so the header can be read without building a ReplayData.
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry me = zip.getEntry("meta.json");
            if (me == null) throw new IOException("Not a ZenreRex replay (meta.json missing)");
            try (Reader r = new InputStreamReader(zip.getInputStream(me), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty document, which the next line turns into an
                // error.
                ReplayMeta m = new Gson().fromJson(r, ReplayMeta.class);
                if (m == null) throw new IOException("Empty replay metadata");
                // Equal or older format versions are accepted; only newer ones are rejected.
                if (m.formatVersion > ReplayFormat.VERSION) {
                    throw new IOException("Replay format " + m.formatVersion + " is newer than this ZenreRex supports");
                }
                return m;
            }
        } catch (ZipException e) {
            // Zip-level corruption is rethrown as an IOException, so callers deal with one
            // exception type.
            throw new IOException("Replay file is damaged: " + e.getMessage());
        }
    }

    /** Loads the whole file into memory for playback. */
    public static ReplayData load(Path file) throws IOException {
        ReplayData d = new ReplayData();
        try (ZipFile zip = new ZipFile(file.toFile())) {
            // readMeta reopens the same file on its own; meta has to be set here because parse may
            // write meta.durationTicks at its end.
            d.meta = readMeta(file);
            ZipEntry se = zip.getEntry("strings.json");
            if (se == null) throw new IOException("Replay string table missing");
            try (Reader r = new InputStreamReader(zip.getInputStream(se), StandardCharsets.UTF_8)) {
                // The TypeToken carries the List<String> element type, which a plain class literal
                // cannot express.
                d.strings = new Gson().fromJson(r, new TypeToken<List<String>>() {}.getType());
            }
            ZipEntry ee = zip.getEntry("events.bin");
            if (ee == null) throw new IOException("Replay event log missing");
            // events.bin is deflate-compressed. InflaterInputStream decodes it, and the 64 KiB
            // buffer batches the many small primitive reads that DataInputStream makes.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(zip.getInputStream(ee)), 65536))) {
                d.parse(in);
            }
        } catch (ZipException e) {
            throw new IOException("Replay file is damaged: " + e.getMessage());
        }
        // Runs after parse and after the zip is closed, because the indexes are built from the
        // finished lists.
        d.buildIndexes();
        return d;
    }

    private void addWorld(int tick, int kind, int ref) {
        if (worldCount == worldTick.length) {
            // The arrays start at length 0, and doubling 0 would leave them empty, so the first
            // growth takes 256.
            int c = Math.max(256, worldCount * 2);
            worldTick = Arrays.copyOf(worldTick, c);
            worldKind = Arrays.copyOf(worldKind, c);
            worldRef = Arrays.copyOf(worldRef, c);
        }
        worldTick[worldCount] = tick;
        worldKind[worldCount] = (byte) kind;
        worldRef[worldCount] = ref;
        worldCount++;
    }

    private void parse(DataInputStream in) throws IOException {
        // Largest tick seen; used only when meta has no positive duration.
        int lastTick = 0;
        while (true) {
            int tick;
            byte type;
            try {
                // An EOF while reading the 5-byte event header ends the loop normally.
                tick = in.readInt();
                type = in.readByte();
            } catch (EOFException eof) {
                // EOF at an event boundary, or torn before the event's type.
                break; // recording that ended without an END marker — keep what we have
            }
            lastTick = Math.max(lastTick, tick);
            // Each branch reads its whole payload before appending anything, so an EOF mid-event
            // leaves that event out instead of half-added.
            try {
            switch (type) {
                case ReplayFormat.EV_CHUNK -> {
                    ChunkCapture c = new ChunkCapture();
                    c.tick = tick;
                    c.cx = in.readInt();
                    c.cz = in.readInt();
                    c.minSection = in.readInt();
                    int n = in.readInt();
                    // A negative section count is rejected as corruption.
                    if (n < 0) throw new IOException("Corrupt replay (bad section count " + n + ")");
                    // Capacity is capped at 64, so a large count read from the file allocates
                    // nothing up front.
                    List<SectionData> sections = new ArrayList<>(Math.min(n, 64));
                    for (int i = 0; i < n; i++) sections.add(SectionData.read(in));
                    c.sections = sections.toArray(new SectionData[0]);
                    // A zero or negative count adds no block entities.
                    int be = in.readInt();
                    for (int i = 0; i < be; i++) {
                        int x = in.readInt(), y = in.readInt(), z = in.readInt();
                        c.blockEntities.add(new BlockEntityData(x, y, z, readBytes(in)));
                    }
                    chunks.add(c);
                    addWorld(tick, W_CHUNK, chunks.size() - 1);
                }
                case ReplayFormat.EV_CHUNK_UNLOAD -> {
                    // Array order is {tick, cx, cz}; the two reads run left to right.
                    unloads.add(new int[]{tick, in.readInt(), in.readInt()});
                    addWorld(tick, W_UNLOAD, unloads.size() - 1);
                }
                case ReplayFormat.EV_BLOCK -> {
                    int x = in.readInt(), y = in.readInt(), z = in.readInt();
                    int n = in.readInt(), o = in.readInt();
                    blocks.add(tick, x, y, z, n, o);
                    // ref is the new change's index in the blocks arrays.
                    addWorld(tick, W_BLOCK, blocks.count - 1);
                }
                case ReplayFormat.EV_LIGHT -> {
                    int sx = in.readInt(), sy = in.readInt(), sz = in.readInt();
                    // Each set bit means a 2048-byte layer follows, sky before block light.
                    int flags = in.readUnsignedByte();
                    byte[] sky = null, bl = null;
                    if ((flags & ReplayFormat.SEC_SKY) != 0) {
                        sky = new byte[2048];
                        in.readFully(sky);
                    }
                    if ((flags & ReplayFormat.SEC_BLOCKLIGHT) != 0) {
                        bl = new byte[2048];
                        in.readFully(bl);
                    }
                    lights.add(new LightUpdate(tick, sx, sy, sz, sky, bl));
                    addWorld(tick, W_LIGHT, lights.size() - 1);
                }
                case ReplayFormat.EV_ENTITY_SPAWN -> {
                    int id = in.readInt();
                    // Type and name come from the string table; a bad index yields the empty
                    // string.
                    String entityType = str(in.readInt());
                    UUID uuid = new UUID(in.readLong(), in.readLong());
                    String name = str(in.readInt());
                    byte[] nbt = readBytes(in);
                    EntityState s = EntityState.read(in);
                    // A respawned id reuses its track, so lifetimes, samples and equipment
                    // accumulate across spawns, while type, uuid and name take the latest spawn's
                    // values.
                    EntityTrack t = entities.computeIfAbsent(id, k -> new EntityTrack());
                    t.id = id;
                    t.type = entityType;
                    t.uuid = uuid;
                    t.name = name;
                    // An empty NBT payload keeps the NBT of an earlier spawn.
                    if (nbt.length > 0) t.nbt = nbt;
                    t.lifetimes.add(new int[]{tick, Integer.MAX_VALUE});
                    t.add(tick, s);
                }
                case ReplayFormat.EV_ENTITY_STATE -> {
                    int id = in.readInt();
                    EntityState s = EntityState.read(in);
                    EntityTrack t = entities.get(id);
                    // A sample for an id that was never spawned is still read, which keeps the
                    // stream aligned, and is then dropped.
                    if (t != null) t.add(tick, s);
                }
                case ReplayFormat.EV_ENTITY_EQUIP -> {
                    int id = in.readInt();
                    int slot = in.readUnsignedByte();
                    byte[] nbt = readBytes(in);
                    EntityTrack t = entities.get(id);
                    // Equipment for an unknown id is read and dropped in the same way.
                    if (t != null) t.equipment.add(new Object[]{tick, slot, nbt});
                }
                case ReplayFormat.EV_ENTITY_DESPAWN -> {
                    int id = in.readInt();
                    EntityTrack t = entities.get(id);
                    if (t != null && !t.lifetimes.isEmpty()) {
                        int[] last = t.lifetimes.get(t.lifetimes.size() - 1);
                        // Only an open lifetime is closed, so a second despawn without a spawn in
                        // between changes nothing.
                        if (last[1] == Integer.MAX_VALUE) last[1] = tick;
                    }
                }
                // Both long values are widened to double in the series.
                case ReplayFormat.EV_TIME -> time.add(tick, in.readLong(), in.readLong());
                case ReplayFormat.EV_WEATHER -> weather.add(tick, in.readFloat(), in.readFloat());
                case ReplayFormat.EV_PARTICLE -> {
                    byte[] nbt = readBytes(in);
                    // Java evaluates the arguments left to right, which matches the payload order
                    // x, y, z, vx, vy, vz.
                    particles.add(new ParticleEvent(tick, nbt, in.readDouble(), in.readDouble(), in.readDouble(),
                            in.readFloat(), in.readFloat(), in.readFloat()));
                }
                case ReplayFormat.EV_SOUND -> sounds.add(new SoundEvent(tick, in.readInt(), in.readUnsignedByte(),
                        in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat()));
                case ReplayFormat.EV_CAMERA -> camera.add(tick, in.readDouble(), in.readDouble(), in.readDouble(),
                        in.readFloat(), in.readFloat());
                case ReplayFormat.EV_BLOCK_ENTITY -> {
                    int x = in.readInt(), y = in.readInt(), z = in.readInt();
                    blockEntityUpdates.add(new BlockEntityUpdate(tick, x, y, z, readBytes(in)));
                    addWorld(tick, W_BLOCK_ENTITY, blockEntityUpdates.size() - 1);
                }
                case ReplayFormat.EV_EXPLOSION -> explosions.add(new double[]{tick,
                        in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat()});
                // Returning here skips the duration fallback after the loop, so meta keeps its own
                // durationTicks.
                case ReplayFormat.EV_END -> { return; }
                // This is not an EOFException, so the catch below does not take it and the whole
                // load fails.
                default -> throw new IOException("Unknown replay event type " + type + " at tick " + tick);
            }
            } catch (EOFException cut) {
                break; // torn mid-event at the end of the file — keep everything before it
            }
        }
        // Example: a header with durationTicks 0 and events up to tick 2400 ends up with 2400.
        if (meta.durationTicks <= 0) meta.durationTicks = lastTick;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Negative lengths and lengths above 1 << 26 (67,108,864 bytes) are rejected before any
        // allocation.
        if (n < 0 || n > (1 << 26)) throw new IOException("Corrupt replay (bad length " + n + ")");
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /** Buckets event indices: chunk captures, unloads and block changes by chunk column, light updates by section, and block
     *  entity updates by block position. Block changes are bucketed straight off their arrays. */
    private void buildIndexes() {
        for (int i = 0; i < chunks.size(); i++) {
            ChunkCapture c = chunks.get(i);
            // One bucket per chunk column, holding indices into chunks in file order.
            chunkCapturesByChunk.computeIfAbsent(ReplayFormat.chunkKey(c.cx, c.cz), k -> new ArrayList<>()).add(i);
        }
        for (int i = 0; i < unloads.size(); i++) {
            int[] u = unloads.get(i);
            unloadsByChunk.computeIfAbsent(ReplayFormat.chunkKey(u[1], u[2]), k -> new ArrayList<>()).add(i);
        }
        for (int i = 0; i < blocks.count; i++) {
            // >> 4 is an arithmetic shift, that is floor division by 16: x = -1 falls in chunk -1
            // and x = 17 in chunk 1.
            long ck = ReplayFormat.chunkKey(blocks.x[i] >> 4, blocks.z[i] >> 4);
            blockChangesByChunk.computeIfAbsent(ck, k -> new ArrayList<>()).add(i);
        }
        for (int i = 0; i < lights.size(); i++) {
            LightUpdate l = lights.get(i);
            lightsBySection.computeIfAbsent(ReplayFormat.sectionKey(l.sx(), l.sy(), l.sz()), k -> new ArrayList<>()).add(i);
        }
        for (int i = 0; i < blockEntityUpdates.size(); i++) {
            BlockEntityUpdate u = blockEntityUpdates.get(i);
            blockEntityUpdatesByPos.computeIfAbsent(posKey(u.x(), u.y(), u.z()), k -> new ArrayList<>()).add(i);
        }
    }

    /** A block position packed into one long, for keyed lookups without a per-event BlockPos object. */
    public static long posKey(int x, int y, int z) {
        // Uses 26 bits each for x and z and 12 for y, so x and z round-trip within
        // -33,554,432..33,554,431 and y within -2048..2047. Example: x = -1 is stored as
        // 0x3FFFFFF, and posX sign-extends it back to -1.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static int posX(long k) {
        // The arithmetic shift brings back x's top 26 bits with their sign.
        return (int) (k >> 38);
    }

    public static int posZ(long k) {
        // Shifting left by 26 drops x; the arithmetic shift right then sign-extends z's 26 bits.
        return (int) ((k << 26) >> 38);
    }

    public static int posY(long k) {
        // Keeps the low 12 bits and sign-extends them.
        return (int) ((k << 52) >> 52);
    }

    /** Tracked entities alive at a tick. */
    public List<EntityTrack> aliveAt(int tick) {
        // Checks every track in first-spawn order, because entities is a LinkedHashMap.
        List<EntityTrack> out = new ArrayList<>();
        for (EntityTrack t : entities.values()) {
            if (t.aliveAt(tick)) out.add(t);
        }
        return out;
    }

    /** Index of the first element whose tick exceeds the given one. */
    public static int upperBound(List<? extends Object> list, ToIntFunction<Object> tickOf, int t) {
        // The list must be sorted by tickOf. Example: for ticks [1,3,3,5], t = 3 gives 3, t = 0
        // gives 0 and t = 5 gives 4, the list size.
        int lo = 0, hi = list.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (tickOf.applyAsInt(list.get(mid)) <= t) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }
}
