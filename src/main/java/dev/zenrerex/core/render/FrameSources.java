package dev.zenrerex.core.render;

import dev.zenrerex.core.effects.Lut3D;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.MediaItem;

/**
 * Supplies source pixels for the compositor. Keeping this behind an interface lets the same
 * render code run on the live preview and on the offline export.
 */
public interface FrameSources {

    /** The source frame for a video clip at {@code seconds}. Null if not ready. */
    Frame video(MediaItem media, double seconds, int w, int h, boolean blocking);

    /** The decoded still image for the media. Null if not ready. */
    Frame image(MediaItem media, boolean blocking);

    /** The source frame for a replay clip at source time {@code sourceTimeNs}. Null if not ready. */
    Frame replay(Clip clip, MediaItem media, long sourceTimeNs, long clipLocalNs, int w, int h, boolean blocking);

    /** A loaded LUT by name. */
    Lut3D lut(String name);

    /** True if any source frame was reused stale since the last call. */
    default boolean consumeStale() { return false; }
}
