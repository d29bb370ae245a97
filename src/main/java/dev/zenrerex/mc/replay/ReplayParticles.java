package dev.zenrerex.mc.replay;

import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.mc.record.RecordingHooks;
import dev.zenrerex.mixin.ParticleManagerAccessor;

import java.util.Map;
import java.util.Queue;

import net.minecraft.class_2394;
import net.minecraft.class_310;
import net.minecraft.class_3999;
import net.minecraft.class_4184;
import net.minecraft.class_5455;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_733;
import net.minecraft.class_765;

/** Particles are ephemeral, so they are re-simulated by sweeping the recorded particle log.
 *  The live particle manager state is swapped out, the particle subsystem is ticked forward
 *  while RecordingHooks are suppressed, and rendering reuses the normal particle renderer. */
final class ReplayParticles {
    private final ReplayData data;
    private final Map<class_3999, Queue<class_703>> particles =
        Maps.newIdentityHashMap();
    private final Queue<class_703> newParticles = Queues.newArrayDeque();
    private final Queue<class_733> newEmitters = Queues.newArrayDeque();
    /** Tick the simulated state currently sits at; Integer.MIN_VALUE = empty. */
    private int simulatedTick = Integer.MIN_VALUE;
    private int cursor; // index in data.particles of the next event to apply

    private Map<class_3999, Queue<class_703>> liveParticles;
    private Queue<class_703> liveNew;
    private Queue<class_733> liveEmitters;

    ReplayParticles(ReplayData data) { this.data = data; }

    /** Simulate particles up to @p tick; on a rewind or large jump the state is cleared and
     *  re-simulated from 20 ticks before @p tick. */
    void advance(int tick) {
        if (tick == simulatedTick) return;
        // Resets on the first call, on any rewind, and on a forward jump over 40 ticks. Example:
        // at 50, a request for 100 restarts at 80 and skips every event at or before tick 80.
        if (tick < simulatedTick || tick - simulatedTick > 40 || simulatedTick == Integer.MIN_VALUE) {
            // Rewind/discontinuity: clear and re-seek about one second back.
            clear();
            simulatedTick = Math.max(0, tick - 20);
            // Relies on data.particles being sorted by tick, as does the cursor loop below.
            cursor = firstIndexAfter(simulatedTick);
        }
        var client = class_310.method_1551();
        // Without a world the reset above still holds but nothing is simulated.
        if (client.field_1687 == null) return;
        class_5455 reg = client.field_1687.method_30349();
        swapIn(client.field_1713);
        // The flag is cleared and the live queues are restored in finally, even when a tick
        // throws.
        RecordingHooks.suppressed = true;
        try {
            while (simulatedTick < tick) {
                simulatedTick++;
                while (cursor < data.particles.size() && data.particles.get(cursor).tick() <= simulatedTick) {
                    var ev = data.particles.get(cursor++);
                    class_2394 parsed = McCodec.particle(ev.nbt(), reg);
                    // The cursor has already moved past this event, so an event that fails to
                    // parse is dropped for good.
                    if (parsed == null) continue;
                    try {
                        client.field_1713.method_3056(parsed, ev.x(), ev.y(), ev.z(), ev.vx(), ev.vy(), ev.vz());
                    } catch (Exception ignored) {} // skip particles that fail to spawn
                }
                // One subsystem tick per simulated tick, run after that tick's events are spawned.
                client.field_1713.method_3057();
            }
        } finally {
            RecordingHooks.suppressed = false;
            swapOut(client.field_1713);
        }
    }

    private int firstIndexAfter(int tick) {
        int lo = 0, hi = data.particles.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // Finds the first index whose tick is greater, e.g. ticks [5,5,7] with tick 5 gives 2.
            if (data.particles.get(mid).tick() <= tick) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    void render(class_4184 camera, float tickDelta) {
        var client = class_310.method_1551();
        // Queued emitters alone do not count as something to draw.
        if (particles.isEmpty() && newParticles.isEmpty()) return;
        class_765 lightmap = client.field_1773.method_22974();
        swapIn(client.field_1713);
        try {
            client.field_1713.method_3049(lightmap, camera, tickDelta);
        } finally {
            swapOut(client.field_1713);
        }
    }

    /**
     * Must always be paired with swapOut. A second swapIn first would save the replay queues as
     * the live ones.
     */
    private void swapIn(class_702 pm) {
        var a = (ParticleManagerAccessor) pm;
        liveParticles = a.zenrerex$getParticles();
        liveNew = a.zenrerex$getNewParticles();
        liveEmitters = a.zenrerex$getNewEmitters();
        a.zenrerex$setParticles(particles);
        a.zenrerex$setNewParticles(newParticles);
        a.zenrerex$setNewEmitters(newEmitters);
    }

    private void swapOut(class_702 pm) {
        var a = (ParticleManagerAccessor) pm;
        a.zenrerex$setParticles(liveParticles);
        a.zenrerex$setNewParticles(liveNew);
        a.zenrerex$setNewEmitters(liveEmitters);
    }

    void clear() {
        particles.clear();
        newParticles.clear();
        newEmitters.clear();
        // Cursor is left as is; the MIN_VALUE tick makes the next advance reseek it.
        simulatedTick = Integer.MIN_VALUE;
    }
}
