/*
 * Screens a file by existence and extension, then runs ffprobe with JSON output and turns the
 * reply into a kind (image, video or audio) plus a filled MediaInfo. probe reads the container
 * from the format section and takes the first non-cover-art video stream and the first audio
 * stream. It then classifies the file and settles duration, frame rate and picture size, throwing
 * MediaException with a readable reason wherever the file cannot be used. The JSON helpers turn
 * missing or malformed fields into empty strings or defaults rather than failing.
 */
package dev.zenrerex.core.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zenrerex.core.project.MediaInfo;
import dev.zenrerex.core.project.MediaKind;
import dev.zenrerex.core.time.Time;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Probes imported files via FFprobe into {@link MediaInfo}. Rejects unsupported
 * or broken files with precise reasons.
 */
public final class MediaProbe {

    private MediaProbe() {}

    public static final java.util.Set<String> VIDEO_EXT =
            java.util.Set.of("mp4", "mov", "mkv", "webm", "m4v", "avi");
    public static final java.util.Set<String> AUDIO_EXT =
            java.util.Set.of("mp3", "wav", "ogg", "flac", "m4a", "aac", "opus");
    public static final java.util.Set<String> IMAGE_EXT =
            java.util.Set.of("png", "jpg", "jpeg", "webp", "bmp");
    /** ZenreRex's replay import format. */
    public static final String REPLAY_EXT = "mcreplay";

    /**
     * Lower-cased text after the last dot: clip.MP4 gives mp4, a.tar.gz gives gz, and a name with
     * no dot gives an empty string.
     */
    public static String extension(Path p) {
        String n = p.getFileName().toString();
        int i = n.lastIndexOf('.');
        return i < 0 ? "" : n.substring(i + 1).toLowerCase(java.util.Locale.ROOT);
    }

    public static boolean isSupportedExtension(Path p) {
        String e = extension(p);
        // Replay files pass this check too, so probe still sends them on to ffprobe.
        return VIDEO_EXT.contains(e) || AUDIO_EXT.contains(e) || IMAGE_EXT.contains(e) || REPLAY_EXT.equals(e);
    }

    public record Probed(MediaKind kind, MediaInfo info) {}

    /** Probes {@code file}. Throws {@link MediaException} for anything that can't be edited. */
    public static Probed probe(FFmpeg ff, Path file) throws MediaException {
        if (!Files.isRegularFile(file)) throw new MediaException("File not found: " + file.getFileName());
        String ext = extension(file);
        if (!isSupportedExtension(file))
            throw new MediaException("Unsupported file type ." + ext + " (supported: video " + VIDEO_EXT
                    + ", audio " + AUDIO_EXT + ", images " + IMAGE_EXT + ")");
        // The existence and extension checks come first, so their errors appear even when FFmpeg
        // is missing.
        if (ff == null) throw new MediaException("FFmpeg is not installed - set its location in ZenreRex settings");

        FFmpeg.Result r;
        try {
            r = FFmpeg.run(ff.probeCmd("-v", "error", "-print_format", "json",
                    "-show_format", "-show_streams", file.toString()), 30000);
        } catch (Exception e) {
            throw new MediaException("Could not run ffprobe: " + e.getMessage(), e);
        }
        if (r.exit() != 0) {
            // The reason shown is the last non-blank stderr line, or unknown error when stderr
            // holds none.
            String msg = r.stderr().lines().filter(s -> !s.isBlank()).reduce((a, b) -> b).orElse("unknown error");
            throw new MediaException("Unreadable or corrupted file: " + msg);
        }

        JsonObject root;
        try { root = JsonParser.parseString(r.stdout()).getAsJsonObject(); }
        catch (Exception e) { throw new MediaException("ffprobe returned invalid data"); }

        MediaInfo info = new MediaInfo();
        // Size and modification time are best effort; if reading them fails, the fields keep their
        // defaults.
        try {
            info.fileSize = Files.size(file);
            info.lastModified = Files.getLastModifiedTime(file).toMillis();
        } catch (Exception ignored) { }

        JsonObject format = root.has("format") ? root.getAsJsonObject("format") : new JsonObject();
        info.container = str(format, "format_name");
        double fmtDur = dbl(format, "duration", 0);
        info.bitRate = (long) dbl(format, "bit_rate", 0);

        JsonArray streams = root.has("streams") ? root.getAsJsonArray("streams") : new JsonArray();
        double vDur = 0, aDur = 0;
        boolean imageCodec = false;
        for (JsonElement el : streams) {
            JsonObject s = el.getAsJsonObject();
            String type = str(s, "codec_type");
            // Only the first usable video stream and the first audio stream are read; later ones
            // are ignored.
            if ("video".equals(type) && !info.hasVideo) {
                JsonObject disp = s.has("disposition") ? s.getAsJsonObject("disposition") : null;
                // Streams flagged attached_pic, such as album art inside an audio file, are
                // skipped, so that file can still be classed as audio.
                if (disp != null && disp.has("attached_pic") && disp.get("attached_pic").getAsInt() == 1) continue; // skip embedded cover art
                info.hasVideo = true;
                info.videoCodec = str(s, "codec_name");
                info.width = (int) dbl(s, "width", 0);
                info.height = (int) dbl(s, "height", 0);
                info.fps = rate(str(s, "avg_frame_rate"));
                // avg_frame_rate is used unless it is zero, negative or above 1000; in that case
                // r_frame_rate is tried instead.
                if (info.fps <= 0 || info.fps > 1000) info.fps = rate(str(s, "r_frame_rate"));
                vDur = dbl(s, "duration", 0);
                String c = info.videoCodec;
                imageCodec = c.equals("png") || c.equals("mjpeg") || c.equals("webp") || c.equals("bmp") || c.equals("jpegls");
                int rot = rotation(s);
                // Width and height are swapped for a rotation of 90 or 270 degrees, so a 1920x1080
                // stream rotated 90 degrees is stored as 1080x1920.
                if (rot == 90 || rot == 270) { int w = info.width; info.width = info.height; info.height = w; }
            } else if ("audio".equals(type) && !info.hasAudio) {
                info.hasAudio = true;
                info.audioCodec = str(s, "codec_name");
                info.audioChannels = (int) dbl(s, "channels", 0);
                info.sampleRate = (int) dbl(s, "sample_rate", 0);
                aDur = dbl(s, "duration", 0);
            }
        }

        MediaKind kind;
        // A listed image extension alone makes a file an image. An image codec does so only when
        // the container name contains image2 or ends in _pipe.
        boolean imageContainer = info.container.contains("image2") || info.container.endsWith("_pipe");
        if (info.hasVideo && (IMAGE_EXT.contains(ext) || (imageCodec && imageContainer))) {
            kind = MediaKind.IMAGE;
            info.duration = 0;
            info.hasAudio = false; // a still image carries no audio
        } else if (info.hasVideo) {
            kind = MediaKind.VIDEO;
            // The format duration wins when positive; otherwise the longer stream duration is
            // used, so video 9.8 s and audio 10.0 s give 10.0 s.
            double d = fmtDur > 0 ? fmtDur : Math.max(vDur, aDur);
            if (d <= 0) throw new MediaException("Video has no readable duration");
            info.duration = Time.ofSeconds(d);
            if (info.fps <= 0) info.fps = 30; // ffprobe could not state one; use a default
        } else if (info.hasAudio) {
            kind = MediaKind.AUDIO;
            double d = fmtDur > 0 ? fmtDur : aDur;
            if (d <= 0) throw new MediaException("Audio has no readable duration");
            info.duration = Time.ofSeconds(d);
        } else {
            throw new MediaException("No audio or video streams found");
        }

        // Images and videos both need a positive size, checked after the rotation swap; audio
        // needs none.
        if (kind != MediaKind.AUDIO && (info.width <= 0 || info.height <= 0))
            throw new MediaException("Could not determine picture size");
        return new Probed(kind, info);
    }

    private static int rotation(JsonObject s) {
        try {
            // The rotate tag is checked first, then the first side-data entry with a rotation.
            // floorMod maps -90 to 270, so callers only see values from 0 to 359, and any parse
            // error gives 0.
            if (s.has("tags") && s.getAsJsonObject("tags").has("rotate"))
                return Math.floorMod(Integer.parseInt(s.getAsJsonObject("tags").get("rotate").getAsString()), 360);
            if (s.has("side_data_list")) {
                for (JsonElement e : s.getAsJsonArray("side_data_list")) {
                    JsonObject o = e.getAsJsonObject();
                    if (o.has("rotation")) return Math.floorMod(o.get("rotation").getAsInt(), 360);
                }
            }
        } catch (Exception ignored) { }
        return 0;
    }

    /**
     * Missing keys and JSON nulls both give an empty string, so callers can use equals and
     * contains without null checks.
     */
    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    /**
     * Values are read as strings and then parsed, which covers numbers ffprobe quotes, such as
     * sample_rate; any failure gives def.
     */
    private static double dbl(JsonObject o, String k, double def) {
        try { return o.has(k) ? Double.parseDouble(o.get(k).getAsString()) : def; } catch (Exception e) { return def; }
    }

    /**
     * Parses n/d or a plain number: 30000/1001 gives about 29.97, 25 gives 25, and 0/0 or text
     * that cannot be parsed gives 0.
     */
    static double rate(String r) {
        if (r == null || r.isEmpty()) return 0;
        try {
            int i = r.indexOf('/');
            if (i < 0) return Double.parseDouble(r);
            double n = Double.parseDouble(r.substring(0, i)), d = Double.parseDouble(r.substring(i + 1));
            return d == 0 ? 0 : n / d;
        } catch (Exception e) { return 0; }
    }
}
