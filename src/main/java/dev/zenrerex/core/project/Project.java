/*
 * Holds the whole editable document: canvas settings, media, ordered tracks, markers, playhead and
 * export range. Its lookups scan these lists linearly and return null when nothing matches.
 * createDefault builds a starter track layout, and duration, exportStart and exportEnd derive the
 * export span from track ends and the in and out points.
 */
package dev.zenrerex.core.project;

import dev.zenrerex.core.time.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The project document: everything here serializes to the .mcut file with Gson.
 */
public final class Project {
    public static final int FORMAT_VERSION = 1;

    /**
     * Saved with the project; ProjectIO rejects files whose value exceeds FORMAT_VERSION.
     */
    public int formatVersion = FORMAT_VERSION;
    public String id = UUID.randomUUID().toString();
    public String name = "Untitled";
    public long created = System.currentTimeMillis();
    public long modified = System.currentTimeMillis();

    public Settings settings = new Settings();
    public List<MediaItem> media = new ArrayList<>();
    public List<Track> tracks = new ArrayList<>();
    public List<Marker> markers = new ArrayList<>();

    public long playhead;
    public long inPoint = -1, outPoint = -1; // export range; -1 = whole timeline
    public double timelineZoom = 100.0;

    /** Output canvas + timebase. */
    public static final class Settings {
        public int width = 1920, height = 1080;
        public int fps = 30;
        public int sampleRate = 48000;
        /** ARGB background behind all tracks. */
        public int background = 0xFF000000;

        public Settings copy() {
            Settings s = new Settings();
            s.width = width; s.height = height; s.fps = fps;
            s.sampleRate = sampleRate; s.background = background;
            return s;
        }
    }

    public static final class Marker {
        public long time;
        public String label = "";
        public int color = 0xFF55FF55;
    }

    // --- construction & queries ---

    public static Project createDefault(String name) {
        // Tracks go in this order, with the two audio tracks first and the text track last;
        // visualTracks and audioTracks keep that order.
        Project p = new Project();
        p.name = name;
        p.tracks.add(new Track(TrackKind.AUDIO, "A2"));
        p.tracks.add(new Track(TrackKind.AUDIO, "A1"));
        p.tracks.add(new Track(TrackKind.REPLAY, "R1"));
        p.tracks.add(new Track(TrackKind.VIDEO, "V1"));
        p.tracks.add(new Track(TrackKind.VIDEO, "V2"));
        p.tracks.add(new Track(TrackKind.TEXT, "T1"));
        return p;
    }

    public MediaItem media(String id) {
        // This guard keeps the equals call below from throwing, so a null id yields null.
        if (id == null) return null;
        for (MediaItem m : media) if (id.equals(m.id)) return m;
        return null;
    }

    public Track track(String id) {
        for (Track t : tracks) if (t.id.equals(id)) return t;
        return null;
    }

    public Track trackOf(Clip c) {
        // Clip does not override equals, so this finds the very same object and not an equal copy.
        for (Track t : tracks) if (t.clips.contains(c)) return t;
        return null;
    }

    public Clip clip(String id) {
        for (Track t : tracks) for (Clip c : t.clips) if (c.id.equals(id)) return c;
        return null;
    }

    public List<Clip> allClips() {
        List<Clip> l = new ArrayList<>();
        for (Track t : tracks) l.addAll(t.clips);
        return l;
    }

    /** End time of the longest track. */
    public long duration() {
        long d = 0;
        // Starts at 0, so a project with no tracks has duration 0.
        for (Track t : tracks) d = Math.max(d, t.end());
        return d;
    }

    public long frameDuration() { return Time.frameDuration(settings.fps); }

    /** Tracks whose kind contributes video, in list order. */
    public List<Track> visualTracks() {
        List<Track> l = new ArrayList<>();
        for (Track t : tracks) if (t.kind.visual()) l.add(t);
        return l;
    }

    public List<Track> audioTracks() {
        List<Track> l = new ArrayList<>();
        // Every track that is not visual counts as audio, so this method and visualTracks split
        // the tracks with no overlap and no gap.
        for (Track t : tracks) if (!t.kind.visual()) l.add(t);
        return l;
    }

    public boolean anySolo() {
        for (Track t : tracks) if (t.solo) return true;
        return false;
    }

    /** Next track name for a kind: prefix plus one more than the tracks of that kind. */
    public String nextTrackName(TrackKind kind) {
        // Counting starts at 1 and adds one per existing track of the kind, so with two video
        // tracks present a new one gets the prefix followed by 3.
        int n = 1;
        for (Track t : tracks) if (t.kind == kind) n++;
        return kind.prefix + n;
    }

    /** Export range start; 0 if no in point is set. */
    public long exportStart() { return inPoint >= 0 ? inPoint : 0; }

    public long exportEnd() {
        long d = duration();
        // When the out point is above 0, min(out, max(d, out)) always equals out, even past the
        // timeline: d=500 and out=800 give 800. An out point of 0 or -1 falls back to d.
        return outPoint > 0 ? Math.min(outPoint, Math.max(d, outPoint)) : d;
    }
}
