package dev.zenrerex.core.replay;

/**
 * The {@code .mcreplay} recording format: a zip holding a {@code meta.json} header, a {@code strings.json}
 * interning table, and a deflated {@code events.bin} stream of tick-stamped events.
 *
 * Fractional times can be expressed in flicks, {@link #TICK} per tick: ticks are {@code flicks / TICK};
 * seconds are {@code flicks / (TICK * 20)}.
 */
public final class ReplayFormat {

    private ReplayFormat() {}

    public static final int VERSION = 1;
    public static final String EXT = ".mcreplay";

    /** Flicks per tick; divides evenly by 20, 30, 40, 60, 80, 120 and 160. */
    public static final long TICK = 35_280_000L;

    public static double ticks(long flicks) {
        return flicks / (double) TICK;
    }

    public static long flicks(double ticks) {
        // Rounds to the nearest whole flick.
        return Math.round(ticks * TICK);
    }

    /// ---- event types (each event is: int tick, byte type, payload...) ----
    public static final byte EV_CHUNK = 1;          // int cx, cz, minSection, sections, block entities
    public static final byte EV_CHUNK_UNLOAD = 2;   // int cx, int cz
    public static final byte EV_BLOCK = 3;          // int x, y, z, int newState, int oldState
    /**
     * Each 2048-byte array is present only when its bit is set in sectionFlags.
     */
    public static final byte EV_LIGHT = 4;          // int sx, sy, sz, byte sectionFlags, [2048 sky][2048 block]
    public static final byte EV_ENTITY_SPAWN = 5;   // int id, str type, long uuidHi, uuidLo, str name, bytes nbt, state
    public static final byte EV_ENTITY_STATE = 6;   // int id, state
    public static final byte EV_ENTITY_EQUIP = 7;   // int id, byte slot, bytes nbt
    public static final byte EV_ENTITY_DESPAWN = 8; // int id
    public static final byte EV_TIME = 9;           // long gameTime, long dayTime
    public static final byte EV_WEATHER = 10;       // float rain, float thunder
    public static final byte EV_PARTICLE = 11;      // bytes nbt, double x,y,z, float vx,vy,vz
    public static final byte EV_SOUND = 12;         // int event, byte category, double x,y,z, float volume, pitch
    public static final byte EV_CAMERA = 13;        // double x,y,z, float yaw, pitch
    public static final byte EV_BLOCK_ENTITY = 14;  // int x, y, z, bytes nbt
    public static final byte EV_EXPLOSION = 15;     // double x, y, z, float radius
    public static final byte EV_END = 127;

    /// ---- section data flags ----
    public static final int SEC_BLOCKS = 1;
    public static final int SEC_SKY = 2;
    public static final int SEC_BLOCKLIGHT = 4;

    /// ---- entity state flags ----
    public static final int F_ON_GROUND = 1;
    public static final int F_SNEAK = 2;
    public static final int F_SPRINT = 4;
    public static final int F_SWIM = 8;
    public static final int F_FIRE = 16;
    public static final int F_INVISIBLE = 32;
    public static final int F_GLOWING = 64;
    public static final int F_GLIDING = 128;
    public static final int F_USING = 256;
    public static final int F_BABY = 512;

    /// ---- equipment slots stored per entity ----
    public static final int SLOTS = 7;

    /** Packs section coordinates (22 bits x/z, 20 bits y) into one long. */
    public static long sectionKey(int sx, int sy, int sz) {
        // The fields fill all 64 bits: x at the top, z in the middle, y at the bottom.
        // Out-of-range coordinates wrap.
        return ((long) (sx & 0x3FFFFF) << 42) | ((long) (sz & 0x3FFFFF) << 20) | (sy & 0xFFFFF);
    }

    public static int sectionX(long key) {
        // The arithmetic right shift sign-extends the top 22 bits.
        return (int) (key << 0 >> 42);
    }

    public static int sectionZ(long key) {
        return (int) (key << 22 >> 42);
    }

    public static int sectionY(long key) {
        return (int) (key << 44 >> 44);
    }

    public static long chunkKey(int cx, int cz) {
        // Masking cz stops a negative cz from filling cx's half. chunkKey(1, -1) is
        // 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public static int chunkX(long key) {
        return (int) (key >> 32);
    }

    public static int chunkZ(long key) {
        // The low 32 bits, cast back to a signed int.
        return (int) key;
    }
}
