package dev.zenrerex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.zenrerex.core.effects.Lut3D;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.media.FFmpeg;
import dev.zenrerex.core.media.ImageLoader;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.MediaInfo;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.MediaKind;
import dev.zenrerex.core.render.FrameSources;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Test input: media made with FFmpeg or ImageIO, media items, and frame sources for stills. */
public final class Fixtures {
    private Fixtures() {
    }

    /** The FFmpeg on PATH; the media tests need it (see README). */
    public static FFmpeg ffmpeg() {
        FFmpeg ff = FFmpeg.locate(null, List.of());
        assertNotNull(ff, "ffmpeg and ffprobe must be on PATH");
        return ff;
    }

    /** Runs ffmpeg with {@code args} and writes {@code dir/name}. */
    public static Path make(FFmpeg ff, Path dir, String name, String... args) throws Exception {
        Path out = dir.resolve(name);
        List<String> cmd = new ArrayList<>(ff.cmd("-v", "error", "-y"));
        cmd.addAll(List.of(args));
        cmd.add(out.toString());
        FFmpeg.Result r = FFmpeg.run(cmd, 60000);
        assertEquals(0, r.exit(), r.stderr());
        return out;
    }

    /** A w×h PNG filled with one ARGB colour. */
    public static Path png(Path dir, String name, int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        Path out = dir.resolve(name);
        ImageIO.write(img, "png", out.toFile());
        return out;
    }

    /** A usable media item for {@code file}, as the mod's MediaManager makes after probing. */
    public static MediaItem item(Path file, MediaKind kind, MediaInfo info) {
        MediaItem m = new MediaItem();
        m.id = file.getFileName().toString();
        m.name = m.id;
        m.path = file.toAbsolutePath().toString();
        m.kind = kind;
        m.info = info;
        m.status = MediaItem.Status.OK;
        return m;
    }

    /** Serves stills through ImageLoader and LUTs through Lut3D, as the mod's export sources do. */
    public static FrameSources stills() {
        return stills(() -> { });
    }

    /** As {@link #stills()}, running {@code onFrame} once per composited frame. */
    public static FrameSources stills(Runnable onFrame) {
        ImageLoader images = new ImageLoader(null, 64 << 20);
        return new FrameSources() {
            @Override
            public Frame video(MediaItem media, double seconds, int w, int h, boolean blocking) {
                return null;
            }

            @Override
            public Frame image(MediaItem media, boolean blocking) {
                try {
                    return images.load(media.file());
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }

            @Override
            public Frame replay(Clip clip, MediaItem media, long sourceTimeNs, long clipLocalNs, int w, int h,
                                boolean blocking) {
                return null;
            }

            @Override
            public Lut3D lut(String name) {
                try {
                    return Lut3D.parseCube(Path.of(name));
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public boolean consumeStale() {
                onFrame.run();
                return false;
            }
        };
    }
}
