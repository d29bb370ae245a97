/*
 * Getter and setter pairs for three fields of class_702, so callers can read the queue map and two
 * queues or replace them.
 */
package dev.zenrerex.mixin;

import java.util.Map;
import java.util.Queue;

import net.minecraft.class_3999;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_733;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes and replaces the particle manager's particle and emitter queues. */
@Mixin(class_702.class)
public interface ParticleManagerAccessor {
    @Accessor("field_3830")
    Map<class_3999, Queue<class_703>> zenrerex$getParticles();

    @Mutable
    @Accessor("field_3830")
    void zenrerex$setParticles(Map<class_3999, Queue<class_703>> particles);

    @Accessor("field_3836")
    Queue<class_703> zenrerex$getNewParticles();

    /**
     * After a replacement, references taken earlier from the getter still point at the old queue.
     */
    @Mutable
    @Accessor("field_3836")
    void zenrerex$setNewParticles(Queue<class_703> newParticles);

    @Accessor("field_3837")
    Queue<class_733> zenrerex$getNewEmitters();

    @Mutable
    @Accessor("field_3837")
    void zenrerex$setNewEmitters(Queue<class_733> newEmitters);
}
