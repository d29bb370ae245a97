/*
 * Represents one lane of clips with lane-wide mute, solo, lock, visibility, volume and pan
 * settings. Lookup, extent and overlap checks each scan the whole clip list.
 */
package dev.zenrerex.core.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** A horizontal lane of non-overlapping clips. */
public final class Track {
    public String id = UUID.randomUUID().toString();
    public TrackKind kind;
    public String name;
    public List<Clip> clips = new ArrayList<>();

    public boolean muted;
    public boolean solo;
    public boolean locked;
    public boolean hidden;
    public double volume = 1.0;
    public double pan = 0.0;

    public Track() {}

    public Track(TrackKind kind, String name) { this.kind = kind; this.name = name; }

    /**
     * List.sort is stable, so clips with equal start keep their relative order.
     */
    public void sort() { clips.sort((a, b) -> Long.compare(a.start, b.start)); }

    /**
     * Returns the first clip in list order that contains t, or null.
     */
    public Clip clipAt(long t) {
        for (Clip c : clips) if (c.contains(t)) return c;
        return null;
    }

    /**
     * Returns 0 for an empty track. Clip order does not matter here.
     */
    public long end() {
        long e = 0;
        for (Clip c : clips) e = Math.max(e, c.end());
        return e;
    }

    /** True if [start, start+duration) does not overlap any clip except {@code ignore}. */
    public boolean isFree(long start, long duration, Set<String> ignore) {
        // Uses half-open intervals. A clip [10,20) with start 20 and duration 5 gives 10<25 true
        // and 20<20 false, so the range is free and touching clips are allowed.
        long end = start + duration;
        for (Clip c : clips) {
            if (ignore != null && ignore.contains(c.id)) continue;
            if (c.start < end && start < c.end()) return false;
        }
        return true;
    }

    /** Lane flags copied, no clips. */
    public Track copyEmpty() {
        // The new track gets a fresh random id from the field initializer, because this
        // constructor does not copy id.
        Track t = new Track(kind, name);
        t.muted = muted; t.solo = solo; t.locked = locked; t.hidden = hidden;
        t.volume = volume; t.pan = pan;
        return t;
    }

    public Track deepCopy() {
        Track t = copyEmpty();
        t.id = id;
        // Each clip copy gets its source's id back.
        for (Clip c : clips) { Clip cc = c.copy(); cc.id = c.id; t.clips.add(cc); }
        return t;
    }
}
