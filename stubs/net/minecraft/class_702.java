// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import dev.zenrerex.mixin.ParticleManagerAccessor;

/** The particle manager; implements the accessor that the applied mixin would add. */
public class class_702 implements ParticleManagerAccessor {
    private Map<class_3999, Queue<class_703>> field_3830 = new HashMap<>();
    private Queue<class_703> field_3836 = new ArrayDeque<>();
    private Queue<class_733> field_3837 = new ArrayDeque<>();

    /**
     * Draws nothing, unlike Minecraft, which renders its particles here.
     */
    public void method_3049(class_765 lightmap, class_4184 camera, float tickDelta) {
    }

    /**
     * Always returns null and adds nothing, unlike Minecraft, which creates the particle and adds
     * it to the manager.
     */
    public class_703 method_3056(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        return null;
    }

    public void method_3057() {
    }

    @Override
    public Map<class_3999, Queue<class_703>> zenrerex$getParticles() {
        return field_3830;
    }

    @Override
    public void zenrerex$setParticles(Map<class_3999, Queue<class_703>> particles) {
        field_3830 = particles;
    }

    @Override
    public Queue<class_703> zenrerex$getNewParticles() {
        return field_3836;
    }

    @Override
    public void zenrerex$setNewParticles(Queue<class_703> newParticles) {
        field_3836 = newParticles;
    }

    @Override
    public Queue<class_733> zenrerex$getNewEmitters() {
        return field_3837;
    }

    @Override
    public void zenrerex$setNewEmitters(Queue<class_733> newEmitters) {
        field_3837 = newEmitters;
    }
}
