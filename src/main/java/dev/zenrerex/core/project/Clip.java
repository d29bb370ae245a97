package dev.zenrerex.core.project;

import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.keyframe.AnimatedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A placed piece of media (or text / generator) on a track. */
public final class Clip {
    /**
     * Each new Clip gets a random id; a value read from JSON replaces it.
     */
    public String id = UUID.randomUUID().toString();
    public ClipType type;
    public String mediaId;                 // sources
    public String name = "";
    public long start;                     // timeline position, ticks
    public long duration;                  // ticks on the timeline
    public long sourceIn;                  // source offset, ticks
    /** 1.0 = source speed. */
    public AnimatedValue speed = AnimatedValue.of(1.0);
    public boolean reverse;
    /** Freeze-frame: the clip is a single frame held for its duration. */
    public boolean freeze;
    /** Clips sharing a group move/copy/delete together. */
    public String groupId;
    /** Linked A/V pair (video half + audio half of one import). */
    public String linkId;
    public int labelColor;

    public Transform transform = new Transform();
    public List<EffectInstance> effects = new ArrayList<>();
    public AudioProps audio = new AudioProps();
    public TextStyle text;                 // TEXT
    public int fillColor = 0xFF202020;     // COLOR generator
    public CameraRig camera;               // REPLAY
    public Transition transitionIn;        // transition at the start edge

    public long end() { return start + duration; }
    /**
     * Half-open range: with start 1000 and duration 500, times 1000 to 1499 are inside and 1500 is
     * not.
     */
    public boolean contains(long t) { return t >= start && t < start + duration; }
    /**
     * Not clamped; times before start give negative values.
     */
    public long local(long timelineTime) { return timelineTime - start; }

    /**
     * The copy gets a fresh random id but keeps groupId and linkId, so it joins the original's
     * group and link.
     */
    public Clip copy() {
        Clip c = new Clip();
        c.type = type; c.mediaId = mediaId; c.name = name;
        c.start = start; c.duration = duration; c.sourceIn = sourceIn;
        c.speed = speed.copy(); c.reverse = reverse; c.freeze = freeze;
        c.groupId = groupId; c.linkId = linkId; c.labelColor = labelColor;
        c.transform = transform.copy();
        for (EffectInstance e : effects) c.effects.add(e.copy());
        c.audio = audio.copy();
        c.text = text == null ? null : text.copy();
        c.fillColor = fillColor;
        c.camera = camera == null ? null : camera.copy();
        c.transitionIn = transitionIn == null ? null : transitionIn.copy();
        return c;
    }

    /** Every animated curve on the clip: transform, volume, pan, speed and effect params. */
    public List<AnimatedValue> animatedValues() {
        List<AnimatedValue> l = new ArrayList<>();
        for (AnimatedValue v : transform.all()) l.add(v);
        l.add(audio.volume);
        l.add(audio.pan);
        l.add(speed);
        // Only numeric effect params are collected; the strings map has no curves.
        for (EffectInstance e : effects) l.addAll(e.params.values());
        return l;
    }

    /** Shifts all keyframes of the clip, including the camera rig, by delta. */
    public void shiftKeyframes(long delta) {
        for (AnimatedValue v : animatedValues()) v.shiftKeys(delta);
        if (camera != null) camera.shiftKeys(delta);
    }
}
