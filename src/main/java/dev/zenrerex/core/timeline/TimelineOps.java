/*
 * Static editing operations that place, move, trim, split, delete, duplicate, retime, freeze and
 * copy/paste clips, changing a Project's track lists and Clip fields in place. Placement,
 * duplication and paste all go through findFreeTrack. It tries a preferred track, then a track of
 * the exact default kind, then any accepting track, and finally creates one with addTrack, so it
 * always returns a track. expandLinked gathers clips that share link or group ids, so move,
 * moveToTrack and splitLinked can shift or cut partners together. Source-backed clips use
 * ClipTimeMapper to keep sourceIn, span, speed and reverse consistent, and insertions and moves
 * re-sort the tracks they touch.
 */
package dev.zenrerex.core.timeline;

import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.TextStyle;
import dev.zenrerex.core.project.Track;
import dev.zenrerex.core.project.TrackKind;
import dev.zenrerex.core.time.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A static set of editor operations on a project's tracks.  Clips within a
 * track never overlap; placement picks a free compatible track or adds a
 * new one.
 */
public final class TimelineOps {

    /**
     * Duration given to image clips at placement, in the same tick units as Clip.start and
     * Clip.duration.
     */
    public static final long DEFAULT_STILL = 3528000000L;

    /**
     * Not instantiable; every operation is static.
     */
    private TimelineOps() {}

    // === PLACEMENT ==========================================================

    /**
     * Place a media item on the timeline at the given start time, on the
     * preferred track (or first compatible free track).
     */
    public static Clip placeMedia(Project p, MediaItem m, Track preferred, long start) {
        ClipType type = ClipType.forMedia(m.kind);
        // A VIDEO-kind item with no video stream becomes an AUDIO clip, which also skips the
        // linked-audio block below.
        if (type == ClipType.VIDEO && !m.info.hasVideo) type = ClipType.AUDIO;
        long dur = switch (type) {
            case IMAGE -> DEFAULT_STILL;
            // Non-image clips take the media duration but last at least one frame, so media
            // reporting zero duration still gets a visible clip.
            default -> Math.max(Time.frameDuration(p.settings.fps), m.info.duration);
        };
        Clip c = new Clip();
        c.type = type;
        c.mediaId = m.id;
        c.name = m.name;
        c.duration = dur;
        if (type == ClipType.REPLAY) c.camera = new CameraRig();
        // The preferred track is dropped if its kind rejects the type; findFreeTrack then also
        // checks lock and free space.
        Track t = preferred == null || !preferred.kind.accepts(type) ? null : preferred;
        start = Math.max(0, start);
        c.start = start;
        // Never null, because findFreeTrack falls back to adding a track.
        t = findFreeTrack(p, t, type, start, dur);
        t.clips.add(c); t.sort();
        // video placement also creates a linked audio clip
        if (type == ClipType.VIDEO && m.info.hasAudio) {
            Clip a = new Clip();
            a.type = ClipType.AUDIO;
            a.mediaId = m.id;
            a.name = m.name;
            a.start = start;
            a.duration = dur;
            String link = UUID.randomUUID().toString();
            // The shared random id ties the video and audio clips together for expandLinked, so
            // later moves and splits treat them as a pair.
            a.linkId = link; c.linkId = link;
            // The audio partner ignores the preferred track; if a new audio track is needed,
            // addTrack inserts it at index 0.
            Track at = findFreeTrack(p, null, ClipType.AUDIO, start, dur);
            at.clips.add(a); at.sort();
        }
        return c;
    }

    /** Place a generated clip (text/color/adjustment). */
    public static Clip placeGenerated(Project p, ClipType type, Track preferred, long start, long duration) {
        Clip c = new Clip();
        c.type = type;
        c.start = Math.max(0, start);
        c.duration = duration;
        switch (type) {
            case TEXT -> { c.text = new TextStyle(); c.name = "Text"; }
            case ADJUSTMENT -> c.name = "Adjustment layer";
            case COLOR -> c.name = "Color";
            default -> {}
        }
        // Same preferred-track filter as placeMedia; the duration is used as given.
        Track t = findFreeTrack(p, preferred != null && preferred.kind.accepts(type) ? preferred : null, type, c.start, duration);
        t.clips.add(c); t.sort();
        return c;
    }

    public static Track findFreeTrack(Project p, Track preferred, ClipType type, long start, long dur) {
        // The preferred track wins only if it accepts the type, is unlocked and has room for the
        // whole range.
        if (preferred != null && preferred.kind.accepts(type)
                && preferred.isFree(start, dur, null) && !preferred.locked) return preferred;
        // best-fit: a track whose kind is exactly right and free
        TrackKind want = TrackKind.defaultFor(type);
        // First pass keeps list order and takes only tracks of the exact default kind, so an exact
        // match beats a merely compatible track that comes earlier.
        for (Track t : p.tracks) if (t.kind == want && !t.locked && t.isFree(start, dur, null)) return t;
        // Second pass accepts any compatible kind.
        for (Track t : p.tracks) if (t.kind.accepts(type) && !t.locked && t.isFree(start, dur, null)) return t;
        // A newly added track is empty, so it is returned without a free-space check.
        return addTrack(p, want);
    }

    public static Track addTrack(Project p, TrackKind kind) {
        Track t = new Track(kind, p.nextTrackName(kind));
        // Audio tracks go to the front and others to the end; adding an audio track shifts the
        // index of every existing track by one.
        if (kind == TrackKind.AUDIO) p.tracks.add(0, t); else p.tracks.add(t);
        return t;
    }

    // === MOVE ===============================================================

    public static long sourceLimit(Project p, Clip c) {
        // Clips without a source have no media length to respect.
        if (!c.type.hasSource()) return Long.MAX_VALUE;
        MediaItem m = p.media(c.mediaId);
        // Missing media or a non-positive duration also counts as unlimited.
        return (m != null && m.info.duration > 0) ? m.info.duration : Long.MAX_VALUE;
    }

    /** Gather clips linked/grouped with the given set (transitively). */
    public static Set<Clip> expandLinked(Project p, Collection<Clip> clips, boolean includeGroups) {
        Set<Clip> out = new LinkedHashSet<>(clips);
        boolean grew = true;
        // Repeats full scans until a pass adds nothing, so chains are followed: if A and B share a
        // link and B and C share a group, C is gathered when includeGroups is set.
        while (grew) {
            grew = false;
            for (Clip c : p.allClips()) {
                if (out.contains(c)) continue;
                // The loop iterates over a copy because out grows inside it; a null linkId or
                // groupId on the set member never matches.
                for (Clip s : new ArrayList<>(out)) {
                    if ((s.linkId != null && s.linkId.equals(c.linkId))
                            || (includeGroups && s.groupId != null && s.groupId.equals(c.groupId))) {
                        out.add(c); grew = true; break;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Move a set of clips by delta and trackDelta (shift up/down through
     * compatible tracks).  Delta is clamped so no clip starts before zero.
     * Returns true if successful; if any clip is on a locked track, has no
     * target track or would overlap, nothing moves.
     */
    public static boolean move(Project p, Collection<Clip> clips, long delta, int trackDelta) {
        // An empty selection reports failure rather than a no-op success.
        if (clips.isEmpty()) return false;
        // clamp delta so nothing goes negative
        long minStart = Long.MAX_VALUE;
        for (Clip c : clips) minStart = Math.min(minStart, c.start);
        // Example: clips at 200 and 500 with delta -300 get delta -200, so the earliest lands on 0
        // and the spacing is kept.
        if (minStart + delta < 0) delta = -minStart;

        Set<String> ids = new HashSet<>();
        // These ids are passed to isFree, so clips in the moving set don't block each other's old
        // positions.
        for (Clip c : clips) ids.add(c.id);

        Map<Clip, Track> from = new HashMap<>();
        Map<Clip, Track> to = new HashMap<>();
        for (Clip c : clips) {
            Track src = p.trackOf(c);
            // Any clip with no track or on a locked track aborts before anything changes.
            if (src == null || src.locked) return false;
            from.put(c, src);
            Track dst = src;
            if (trackDelta != 0 && c.type.visual()) {
                dst = shiftTrack(p, src, c.type, trackDelta);
                // A visual clip with no compatible target in that direction fails the whole move.
                if (dst == null) return false;
            } else if (trackDelta != 0 && !c.type.visual()) {
                // non-visual clips stay on their track if no target exists
                dst = shiftTrack(p, src, c.type, trackDelta);
                // A non-visual clip with no target stays on its source track.
                if (dst == null) dst = src;
            }
            to.put(c, dst);
        }
        // validate
        for (Clip c : clips) {
            Track dst = to.get(c);
            // Checks against clips that are not moving.
            if (!dst.isFree(c.start + delta, c.duration, ids)) return false;
            for (Clip o : clips) {
                if (o == c) continue;
                // isFree ignores the moving clips, so this pairwise check catches two moving clips
                // that land on the same track. Intervals are half-open: 0–100 and 100–200 touch
                // but do not overlap.
                if (to.get(o) == dst) {
                    long s1 = c.start + delta, e1 = s1 + c.duration;
                    long s2 = o.start + delta, e2 = s2 + o.duration;
                    if (s1 < e2 && s2 < e1) return false;
                }
            }
        }
        // apply
        for (Clip c : clips) {
            // Changes are applied only after every clip passed validation, so a failed move leaves
            // the project untouched.
            c.start += delta;
            Track src = from.get(c), dst = to.get(c);
            if (src != dst) { src.clips.remove(c); dst.clips.add(c); }
        }
        // Clips may have changed tracks, so every track is re-sorted, not just the source tracks.
        for (Track t : p.tracks) t.sort();
        return true;
    }

    private static Track shiftTrack(Project p, Track src, ClipType type, int delta) {
        int idx = p.tracks.indexOf(src);
        int step = Integer.signum(delta);
        int remaining = Math.abs(delta);
        int i = idx;
        // Only tracks that accept the type and are unlocked count as steps. Example: from index 0
        // with delta 2, where index 2 is locked and 1 and 3 accept, it returns index 3. Running
        // off either end returns null.
        while (remaining > 0) {
            i += step;
            if (i < 0 || i >= p.tracks.size()) return null;
            if (p.tracks.get(i).kind.accepts(type) && !p.tracks.get(i).locked) remaining--;
        }
        return p.tracks.get(i);
    }

    public static boolean moveToTrack(Project p, Clip c, Track dst, long newStart) {
        Track src = p.trackOf(c);
        if (src == null || dst == null || !dst.kind.accepts(c.type) || dst.locked || src.locked)
            return false;
        newStart = Math.max(0, newStart);
        // linked partners follow by the same delta, so none of them may start before zero either
        Set<Clip> linked = expandLinked(p, List.of(c), true);
        linked.remove(c);
        // A partner lands at l.start + (newStart - c.start), so newStart must be at least c.start
        // - l.start. Example: c at 100, partner at 40, request 0: newStart becomes 60, delta is
        // -40, and the partner lands on 0.
        for (Clip l : linked) newStart = Math.max(newStart, c.start - l.start);
        // Only the moved clip's own id is excluded; partners are checked separately below.
        if (!dst.isFree(newStart, c.duration, Set.of(c.id))) return false;
        long delta = newStart - c.start;
        // check those can also move
        Set<String> ids = new HashSet<>(); for (Clip l : linked) ids.add(l.id); ids.add(c.id);
        // Partners stay on their own tracks and only shift in time. Each one must fit while
        // ignoring every clip in the moving set.
        for (Clip l : linked) {
            Track lt = p.trackOf(l);
            if (lt == null || !lt.isFree(l.start + delta, l.duration, ids)) return false;
        }
        for (Clip l : linked) l.start += delta;
        c.start = newStart;
        if (src != dst) { src.clips.remove(c); dst.clips.add(c); }
        for (Track t : p.tracks) t.sort();
        return true;
    }

    // === TRIM ===============================================================

    /** Trim the left handle.  Returns new start.  Adjusts the source in-point. */
    public static long trimStart(Project p, Clip c, long newStart) {
        Track t = p.trackOf(c);
        long minStart = 0;
        // The left handle may not pass the end of the nearest clip that ends at or before this
        // clip's start.
        if (t != null) for (Clip o : t.clips) {
            if (o != c && o.end() <= c.start) minStart = Math.max(minStart, o.end());
        }
        long fd = Time.frameDuration(p.settings.fps);
        // Keeps at least one frame of duration. Example: clip 1000–2000, frame 40, request 2500:
        // the start becomes 1960.
        newStart = Math.max(minStart, Math.min(newStart, c.end() - fd));
        // Freeze and sourceless clips only change their timeline range.
        if (c.type.hasSource() && !c.freeze) {
            // Speed is read at the clip's start and floored at MIN_SPEED, so the divisions below
            // never divide by zero.
            double speed = Math.max(ClipTimeMapper.MIN_SPEED, c.speed.at(0));
            long limit = sourceLimit(p, c);
            if (c.reverse) {
                // right edge fixed; growing the left extends the source end
                long span = ClipTimeMapper.sourceSpan(c);
                // When reversed, sourceIn stays put and the span changes. Example: speed 2, span
                // 1000, start moved 100 earlier: the new span is 1200.
                long newSpan = span - Math.round((newStart - c.start) * speed);
                if (c.sourceIn + newSpan > limit) {
                    newSpan = limit - c.sourceIn;
                    // The span is capped at the media end, and the start is recomputed from the
                    // capped span.
                    newStart = c.start + Math.round((span - newSpan) / speed);
                }
            } else {
                // The in-point moves by the timeline delta times speed. Example: start 1000→1100
                // at speed 2 with sourceIn 500 gives 700.
                long newIn = c.sourceIn + Math.round((newStart - c.start) * speed);
                if (newIn < 0) {
                    // can't trim past source start — push start back
                    newStart = c.start - (long) Math.floor(c.sourceIn / speed);
                    newIn = c.sourceIn + Math.round((newStart - c.start) * speed);
                    newIn = Math.max(0, newIn);
                }
                c.sourceIn = newIn;
            }
        }
        long delta = newStart - c.start;
        c.start = newStart;
        // Duration changes by the opposite of the start shift, so the end stays fixed.
        c.duration -= delta;
        // Keyframes move by -delta so they stay at the same absolute times while the clip's local
        // origin moves.
        c.shiftKeyframes(-delta);
        return newStart;
    }

    /** Trim the right handle.  Returns new end. */
    public static long trimEnd(Project p, Clip c, long newEnd) {
        Track t = p.trackOf(c);
        long maxEnd = Long.MAX_VALUE;
        // The right handle may not pass the start of the nearest clip that begins at or after this
        // clip's end.
        if (t != null) for (Clip o : t.clips) {
            if (o != c && o.start >= c.end()) maxEnd = Math.min(maxEnd, o.start);
        }
        long fd = Time.frameDuration(p.settings.fps);
        // Keeps at least one frame between start and end.
        newEnd = Math.min(maxEnd, Math.max(newEnd, c.start + fd));
        if (c.type.hasSource() && !c.freeze) {
            // clamp so the source range stays within media
            long limit = sourceLimit(p, c);
            // Speed is read at the clip's current end.
            double speed = Math.max(ClipTimeMapper.MIN_SPEED, c.speed.at(c.duration));
            if (!c.reverse) {
                long oldDur = c.duration;
                c.duration = newEnd - c.start;
                long span = ClipTimeMapper.sourceSpan(c);
                if (c.sourceIn + span > limit) {
                    // binary search for max duration
                    long lo = 1, hi = c.duration;
                    // Finds the largest duration in 1..duration whose source end fits the media.
                    // mid rounds up so that lo = mid always makes progress.
                    while (lo < hi) {
                        long mid = (lo + hi + 1) >>> 1;
                        c.duration = mid;
                        if (c.sourceIn + ClipTimeMapper.sourceSpan(c) <= limit) lo = mid; else hi = mid - 1;
                    }
                    // The result is never below 1.
                    c.duration = Math.max(Math.min(lo, Math.max(oldDur, lo)), 1);
                }
            } else {
                // left edge fixed; extending the right end moves the source start earlier
                long oldSpan = ClipTimeMapper.sourceSpan(c);
                long newDur = newEnd - c.start;
                // Example: speed 1, sourceIn 300, oldSpan 1000, extended by 500: newSpan is 1500
                // and newIn would be -200. It is clamped to 0, so newSpan becomes 1300 and the
                // clip grows by only 300.
                long newSpan = Math.round(oldSpan + (newDur - c.duration) * speed);
                long newIn = c.sourceIn + oldSpan - newSpan;
                if (newIn < 0) { newIn = 0; newSpan = c.sourceIn + oldSpan; newDur = c.duration + Math.round((newSpan - oldSpan) / speed); }
                c.sourceIn = newIn; c.duration = newDur;
            }
        } else {
            // Freeze and generated clips take the clamped end directly.
            c.duration = newEnd - c.start;
        }
        // Returns the end after clamping, which may differ from the request.
        return c.end();
    }

    // === SPLIT ==============================================================

    /** Split at absolute time t.  Returns the right-hand piece (or null). */
    public static Clip split(Project p, Clip c, long t) {
        long fd = Time.frameDuration(p.settings.fps);
        // No cut within half a frame of either edge. Example: frame 40, clip 0–1000: t must lie
        // strictly between 20 and 980.
        if (t <= c.start + fd / 2 || t >= c.end() - fd / 2) return null;
        Track track = p.trackOf(c);
        if (track == null || track.locked) return null;
        Clip r = c.copy();
        long leftDur = t - c.start;
        // Source time is read before c is changed below.
        long srcAtT = ClipTimeMapper.sourceTime(c, t);
        r.start = t;
        r.duration = c.duration - leftDur;
        // The right piece starts at the cut, so it does not inherit the incoming transition.
        r.transitionIn = null;
        // The right piece's keyframes are shifted so they keep their absolute times from its new
        // local origin.
        r.shiftKeyframes(-leftDur);
        if (c.reverse) {
            // reversed: the right piece plays the earlier source range
            r.sourceIn = c.sourceIn;
            // Reversed playback runs backward, so the left piece takes the later source part
            // starting at srcAtT, and the right keeps the original sourceIn.
            c.duration = leftDur; c.sourceIn = srcAtT;
        } else {
            // A freeze clip shows one source frame, so both halves keep it.
            r.sourceIn = c.freeze ? c.sourceIn : srcAtT;
            c.duration = leftDur;
        }
        // the right half gets a fresh link id if the clip was linked
        if (c.linkId != null) r.linkId = UUID.randomUUID().toString();
        track.clips.add(r); track.sort();
        return r;
    }

    /** Split a set of clips (linked partners follow) at time t. */
    public static List<Clip> splitLinked(Project p, Collection<Clip> clips, long t) {
        // Only links are followed here; grouped clips are not split along.
        Set<Clip> all = expandLinked(p, clips, false);
        Map<String, String> newLinks = new HashMap<>();
        List<Clip> out = new ArrayList<>();
        for (Clip c : all) if (c.contains(t)) {
            Clip r = split(p, c, t);
            if (r != null) {
                if (c.linkId != null)
                    r.linkId = newLinks.computeIfAbsent(c.linkId, k -> UUID.randomUUID().toString());
                out.add(r);
            }
        }
        return out;
    }

    // === DELETE / RIPPLE ====================================================

    public static void delete(Project p, Collection<Clip> clips) {
        for (Clip c : clips) {
            Track t = p.trackOf(c);
            // Clips on locked tracks, or on no track, are silently kept.
            if (t != null && !t.locked) t.clips.remove(c);
        }
    }

    /** Delete and close the gap on each affected track. */
    public static void rippleDelete(Project p, Collection<Clip> clips) {
        Map<Track, List<Clip>> byTrack = new HashMap<>();
        for (Clip c : clips) {
            Track t = p.trackOf(c);
            // Clips are bucketed by track so each track's gaps close independently; locked tracks
            // are skipped.
            if (t != null && !t.locked) byTrack.computeIfAbsent(t, k -> new ArrayList<>()).add(c);
        }
        for (var e : byTrack.entrySet()) {
            Track t = e.getKey();
            List<Clip> del = e.getValue();
            // Latest first. Example: delete A 0–100 and C 200–300 with B 100–200 and D 300–400:
            // removing C moves D to 200–300, then removing A moves B to 0–100 and D to 100–200.
            del.sort(Comparator.comparingLong(c -> -c.start));
            for (Clip d : del) {
                t.clips.remove(d);
                // close the gap: shift clips after d's end left by d's duration
                long gapEnd = d.end(); long shift = d.duration;
                // Only clips starting at or after the gap move; clips on other tracks are never
                // shifted.
                for (Clip o : t.clips) if (o.start >= gapEnd) o.start -= shift;
            }
            t.sort();
        }
    }

    // === DUPLICATE ==========================================================

    /** Duplicate a set as a consecutive run after them, with new link/group ids. */
    public static List<Clip> duplicate(Project p, Collection<Clip> clips) {
        List<Clip> out = new ArrayList<>();
        if (clips.isEmpty()) return out;
        long selStart = Long.MAX_VALUE, selEnd = 0;
        for (Clip c : clips) { selStart = Math.min(selStart, c.start); selEnd = Math.max(selEnd, c.end()); }
        // The offset is the selection's span, so copies start where the selection ends. Example:
        // clips 100–300 and 250–500 give offset 400, with copies at 500 and 650.
        long offset = selEnd - selStart;
        Map<String, String> links = new HashMap<>(), groups = new HashMap<>();
        for (Clip c : clips) {
            Clip d = c.copy();
            d.start = c.start + offset;
            // Fresh ids, one per original id, link or group the copies with each other and not
            // with the originals.
            if (c.linkId != null) d.linkId = links.computeIfAbsent(c.linkId, k -> UUID.randomUUID().toString());
            if (c.groupId != null) d.groupId = groups.computeIfAbsent(c.groupId, k -> UUID.randomUUID().toString());
            Track src = p.trackOf(c);
            // The original's track is preferred; if the copy doesn't fit there, another compatible
            // track or a new one is used.
            Track dst = findFreeTrack(p, src, d.type, d.start, d.duration);
            dst.clips.add(d); dst.sort();
            out.add(d);
        }
        return out;
    }

    // === SPEED ==============================================================

    public static void setSpeed(Project p, Clip c, double speed) {
        // Clamped into the mapper's supported range.
        speed = Math.max(ClipTimeMapper.MIN_SPEED, Math.min(ClipTimeMapper.MAX_SPEED, speed));
        // The source span is read before the speed changes, so the same source range is kept and
        // only the duration changes.
        long span = ClipTimeMapper.sourceSpan(c);
        double old = c.speed.animated() ? 1 : Math.max(ClipTimeMapper.MIN_SPEED, c.speed.value);
        // Clearing the keys makes speed a constant.
        c.speed.keys.clear();
        c.speed.value = speed;
        if (!c.freeze && c.type.hasSource()) {
            long newDur = ClipTimeMapper.durationForSpan(span, speed);
            // keyframes within the clip retime proportionally
            long oldDur = c.duration;
            // Example: a duration of 1000 becoming 500 gives factor 0.5, moving a keyframe at 400
            // to 200. Using at least 1 guards a zero duration.
            double factor = (double) newDur / Math.max(1, oldDur);
            for (AnimatedValue v : c.animatedValues())
                if (v != c.speed) v.scaleKeys(factor);
            if (c.camera != null) c.camera.scaleKeys(factor);
            // The new duration is applied through rippleResize, so later clips are pushed when the
            // clip grows.
            rippleResize(p, c, newDur);
            if (old <= 0) return;
        }
    }

    /** Resize a clip's duration and shift later clips on its track (ripple). */
    public static void rippleResize(Project p, Clip c, long newDur) {
        long delta = newDur - c.duration;
        Track t = p.trackOf(c);
        // Only growth pushes later clips; shrinking leaves a gap.
        if (t != null && delta > 0) {
            // The old end is read before the duration changes, so clips at or after it move.
            // Example: clip 0–100 growing to 150 pushes a clip at 100 to 150.
            long end = c.end();
            for (Clip o : t.clips) if (o != c && o.start >= end) o.start += delta;
        }
        c.duration = newDur;
        if (t != null) t.sort();
    }

    // === FREEZE FRAME =======================================================

    /**
     * Insert a freeze-frame of the clip at timeline time `t`, for `dur`
     * ticks, by splitting the clip and rippling.
     */
    public static Clip freezeFrame(Project p, Clip c, long t, long dur) {
        // Audio and sourceless clips have no frame to freeze.
        if (!c.type.hasSource() || c.type == ClipType.AUDIO) return null;
        Track track = p.trackOf(c);
        if (track == null || track.locked) return null;
        // Source time is taken before split changes c.
        long src = ClipTimeMapper.sourceTime(c, t);
        // split at t (if inside)
        Clip right = null;
        // Splits only when t is strictly inside; split may still return null near an edge.
        if (c.contains(t) && t > c.start) right = split(p, c, t);
        // Without a split, the freeze goes at the clip start if t is at or before it, otherwise at
        // the clip end.
        long insertAt = right != null ? t : (t <= c.start ? c.start : c.end());
        // ripple clips at or after
        for (Clip o : track.clips)
            if (o.start >= insertAt && o != right) o.start += dur;
        if (right != null) right.start += dur;
        Clip f = c.copy();
        f.freeze = true;
        f.sourceIn = src;
        f.start = insertAt;
        f.duration = dur;
        f.linkId = null;
        f.transitionIn = null;
        // The freeze gets no link, no incoming transition and a constant speed of 1.
        f.speed = AnimatedValue.of(1.0);
        // align keyframes with the frozen moment
        f.shiftKeyframes(-(t - c.start));
        f.name = c.name + " (freeze)";
        track.clips.add(f); track.sort();
        return f;
    }

    // === GROUP / LINK =======================================================

    public static void group(Collection<Clip> clips) {
        String g = UUID.randomUUID().toString();
        // Every clip gets one fresh group id, replacing any previous one.
        for (Clip c : clips) c.groupId = g;
    }
    public static void ungroup(Collection<Clip> clips) {
        for (Clip c : clips) c.groupId = null;
    }
    public static void link(Collection<Clip> clips) {
        String l = UUID.randomUUID().toString();
        // Every clip gets one fresh link id, replacing any previous one.
        for (Clip c : clips) c.linkId = l;
    }
    public static void unlink(Collection<Clip> clips) {
        for (Clip c : clips) c.linkId = null;
    }

    // === CLIPBOARD ==========================================================

    /** Copied clips with the index of the track each came from. */
    public static final class ClipboardData {
        public List<Clip> clips = new ArrayList<>();
        /**
         * Parallel to clips by position.
         */
        public List<Integer> trackIndex = new ArrayList<>();
    }

    public static ClipboardData copy(Project p, Collection<Clip> clips) {
        ClipboardData d = new ClipboardData();
        long min = Long.MAX_VALUE;
        // For an empty collection min stays at its initial value, but the loop below adds nothing.
        for (Clip c : clips) min = Math.min(min, c.start);
        for (Clip c : clips) {
            Clip cc = c.copy();
            // Starts are stored relative to the earliest clip. Example: clips at 1000 and 1500 are
            // stored at 0 and 500.
            cc.start = c.start - min;
            d.clips.add(cc);
            // indexOf yields -1 when the clip has no track, and paste treats that as no
            // preference.
            d.trackIndex.add(p.tracks.indexOf(p.trackOf(c)));
        }
        return d;
    }

    /** Paste at absolute time `at`. */
    public static List<Clip> paste(Project p, ClipboardData d, long at) {
        List<Clip> out = new ArrayList<>();
        Map<String, String> links = new HashMap<>(), groups = new HashMap<>();
        // The indices name the tracks as they are now; a new audio track added below shifts them.
        List<Track> tracks = new ArrayList<>(p.tracks);
        for (int i = 0; i < d.clips.size(); i++) {
            Clip c = d.clips.get(i).copy();
            // Relative starts are placed back at the paste time.
            c.start += at;
            // The maps are per call, so each paste gets fresh ids shared only among its own clips.
            if (c.linkId != null) c.linkId = links.computeIfAbsent(c.linkId, k -> UUID.randomUUID().toString());
            if (c.groupId != null) c.groupId = groups.computeIfAbsent(c.groupId, k -> UUID.randomUUID().toString());
            int ti = d.trackIndex.get(i);
            // An out-of-range index means no preferred track.
            Track pref = ti >= 0 && ti < tracks.size() ? tracks.get(ti) : null;
            Track dst = findFreeTrack(p, pref, c.type, c.start, c.duration);
            dst.clips.add(c); dst.sort();
            out.add(c);
        }
        return out;
    }

    // === ADJACENCY ==========================================================

    /** Clips on the same track touching this clip's start/end within one frame. */
    public static Clip previousAdjacent(Project p, Clip c) {
        Track t = p.trackOf(c);
        if (t == null) return null;
        long tol = Time.frameDuration(p.settings.fps);
        Clip best = null;
        // Matches within one frame either way; keeps the last match in the track's order.
        for (Clip o : t.clips) if (o != c && Math.abs(o.end() - c.start) <= tol) best = o;
        return best;
    }
    public static Clip nextAdjacent(Project p, Clip c) {
        Track t = p.trackOf(c);
        if (t == null) return null;
        long tol = Time.frameDuration(p.settings.fps);
        // Returns the first clip in track order whose start lies within one frame of this clip's
        // end.
        for (Clip o : t.clips) if (o != c && Math.abs(o.start - c.end()) <= tol) return o;
        return null;
    }

    // === TRACK OPS ==========================================================

    public static void removeTrack(Project p, Track t) {
        // The track's clips leave the project with it.
        p.tracks.remove(t);
    }
}
