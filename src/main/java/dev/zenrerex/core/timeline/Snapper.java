/*
 * Collects candidate snap times into a sorted set and finds the nearest one within a threshold of
 * a dragged position or range. build() gathers zero, the playhead, edges of clips not excluded
 * (the ones being dragged), marker times and any set in/out points, and duplicates collapse in the
 * set. snap() and snapRange() report the chosen point through lastSnap, which is -1 when nothing
 * snapped.
 */
package dev.zenrerex.core.timeline;

import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.Track;

import java.util.Set;
import java.util.TreeSet;

/**
 * Snap-point query used during drags: clip edges, the playhead, markers, and in/out points.
 */
public final class Snapper {
    private final TreeSet<Long> points = new TreeSet<>();
    public long lastSnap = -1;

    public static Snapper build(Project p, long playhead, Set<String> excludeClipIds) {
        Snapper s = new Snapper();
        s.points.add(0L);
        s.points.add(playhead);
        for (Track t : p.tracks) for (Clip c : t.clips) {
            if (excludeClipIds != null && excludeClipIds.contains(c.id)) continue;
            s.points.add(c.start);
            s.points.add(c.end());
        }
        for (Project.Marker m : p.markers) s.points.add(m.time);
        if (p.inPoint >= 0) s.points.add(p.inPoint);
        if (p.outPoint >= 0) s.points.add(p.outPoint);
        return s;
    }

    /** Returns snapped time; sets {@link #lastSnap} to the snap position or -1. */
    public long snap(long t, long threshold) {
        lastSnap = -1;
        Long lo = points.floor(t), hi = points.ceiling(t);
        // bestD starts just past the threshold so only candidates within it can win.
        long best = t, bestD = threshold + 1;
        if (lo != null && t - lo < bestD) {
            best = lo;
            bestD = t - lo;
        }
        // Strict comparison breaks ties toward the lower point: with points 100 and 130, t = 115
        // and threshold 20, both are 15 away and 100 is chosen.
        if (hi != null && hi - t < bestD) {
            best = hi;
            bestD = hi - t;
        }
        if (bestD <= threshold) {
            lastSnap = best;
            return best;
        }
        return t;
    }

    /** Returns the offset that snaps the closer of the start/end edges, or 0 if neither snaps. */
    public long snapRange(long start, long end, long threshold) {
        long s = snap(start, threshold), sSnap = lastSnap, ds = s - start;
        // The second snap overwrites lastSnap, so the start result is saved first.
        long e = snap(end, threshold), eSnap = lastSnap, de = e - end;
        // Start wins ties: start 95, end 195 and points 100 and 200 with threshold 10 give ds = de
        // = 5, and the offset is 5 from the start edge.
        if (sSnap >= 0 && (eSnap < 0 || Math.abs(ds) <= Math.abs(de))) {
            lastSnap = sSnap;
            return ds;
        }
        if (eSnap >= 0) {
            lastSnap = eSnap;
            return de;
        }
        lastSnap = -1;
        return 0;
    }
}
