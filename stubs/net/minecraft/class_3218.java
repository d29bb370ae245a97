// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/**
 * The server world: the client's world seen from the integrated server, which makes a flat chunk
 * wherever it reaches one that is not there yet, as a server generates the chunks it loads.
 */
public class class_3218 extends class_1937 {
    private final class_638 world;

    class_3218(class_638 world) {
        this.world = world;
    }

    @Override
    public class_2818 method_8497(int cx, int cz) {
        return world.chunks.loaded.computeIfAbsent(new class_1923(cx, cz), p -> world.flatChunk(cx, cz));
    }

    /** Sets the state in the client's world, as the block update reaches it. */
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        method_8497(pos.x >> 4, pos.z >> 4);
        return world.method_8652(pos, state, flags);
    }

    /** Adds the entity to the world. */
    @Override
    public boolean method_8649(class_1297 entity) {
        world.entities.add(entity);
        return true;
    }

    @Override
    public class_2338 method_43126() {
        return world.method_43126();
    }

    /** Sets the weather; the stand-in's stays clear. */
    public void method_27910(int clear, int rain, boolean raining, boolean thundering) {
    }

    /** Sets the time of day. */
    public void method_29199(long time) {
        world.timeOfDay = time;
    }
}
