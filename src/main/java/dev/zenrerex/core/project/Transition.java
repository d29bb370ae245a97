/*
 * Holds a transition's type name, duration and direction, with the type defaulting to crossfade.
 * copy() duplicates all three fields.
 */
package dev.zenrerex.core.project;

/** A transition attached to a clip. */
public final class Transition {
    public String type = "crossfade";
    public long duration;
    public int direction;

    public Transition() {}

    public Transition(String type, long duration) { this.type = type; this.duration = duration; }

    public Transition copy() {
        Transition t = new Transition(type, duration);
        t.direction = direction;
        return t;
    }
}
