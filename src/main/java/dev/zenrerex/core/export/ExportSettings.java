/*
 * Holds one export's mutable settings and turns them into FFmpeg encoder arguments. A caller
 * checks the container and codec pairing with compatible, then gets an encoder name from
 * pickEncoder against an FFmpeg build. It passes that name to videoArgs, which reads quality,
 * bitrate and frame size from the same instance. audioEncoder picks the audio encoder from the
 * container. copy gives an independent snapshot, and describe gives a one-line summary.
 */
package dev.zenrerex.core.export;

import dev.zenrerex.core.media.FFmpeg;

/** All export knobs: resolution, fps, container, codec, quality and the
 *  practical extras (audio, export range, bitrate override). Encoder
 *  availability is checked against the FFmpeg build. */
public final class ExportSettings {

    /**
     * ext is the lowercase file extension; label is the display text used by describe.
     */
    public enum Container {
        MP4("mp4", "MP4"), WEBM("webm", "WebM"), MOV("mov", "MOV");
        public final String ext;
        public final String label;
        Container(String e, String l) { ext = e; label = l; }
    }

    public enum Codec {
        H264("H.264"), H265("H.265 / HEVC"), AV1("AV1"), VP9("VP9");
        public final String label;
        Codec(String l) { label = l; }
    }

    /** Quality is mapped to a CRF (and a matching target bitrate for
     *  hardware encoders) per codec. */
    public enum Quality { LOW, MEDIUM, HIGH, CUSTOM }

    public int width = 1920, height = 1080;
    public int fps = 30;
    public Container container = Container.MP4;
    public Codec codec = Codec.H264;
    public Quality quality = Quality.HIGH;
    public int bitrateKbps = 12000;      // used when quality == CUSTOM
    public int audioBitrateKbps = 192;
    public boolean includeAudio = true;
    public String outputPath = "";
    public long rangeStart = -1, rangeEnd = -1;

    public ExportSettings copy() {
        ExportSettings s = new ExportSettings();
        s.width = width; s.height = height; s.fps = fps;
        s.container = container; s.codec = codec; s.quality = quality;
        s.bitrateKbps = bitrateKbps; s.audioBitrateKbps = audioBitrateKbps;
        s.includeAudio = includeAudio; s.outputPath = outputPath;
        s.rangeStart = rangeStart; s.rangeEnd = rangeEnd;
        return s;
    }

    /** Containers able to hold each codec cleanly. */
    public static boolean compatible(Container c, Codec k) {
        // The switch has no default, so adding a Container or Codec constant will not compile
        // until this table covers it.
        return switch (c) {
            case MP4 -> k == Codec.H264 || k == Codec.H265 || k == Codec.AV1;
            case WEBM -> k == Codec.VP9 || k == Codec.AV1;
            case MOV -> k == Codec.H264 || k == Codec.H265;
        };
    }

    /** Encoder preference order per codec: software encoder first, then
     *  hardware encoders. */
    public static java.util.List<String> encoderCandidates(Codec k) {
        return switch (k) {
            case H264 -> java.util.List.of("libx264", "h264_nvenc", "h264_qsv", "h264_amf", "h264_mf");
            case H265 -> java.util.List.of("libx265", "hevc_nvenc", "hevc_qsv", "hevc_amf", "hevc_mf");
            case AV1 -> java.util.List.of("libsvtav1", "libaom-av1", "av1_nvenc", "av1_qsv", "av1_amf");
            case VP9 -> java.util.List.of("libvpx-vp9", "vp9_qsv");
        };
    }

    /** Picks the first encoder of the chain present in the build, or null. */
    public static String pickEncoder(FFmpeg ff, Codec k) {
        // The order of encoderCandidates decides the winner. A null result means no listed encoder
        // exists in the build, so callers must handle it before calling videoArgs.
        for (String e : encoderCandidates(k)) if (ff.hasEncoder(e)) return e;
        return null;
    }

    /** Audio encoder for the container (WebM gets opus when available). */
    public String audioEncoder(FFmpeg ff) {
        // MP4 and MOV always get aac. libvorbis is returned without checking that the build has
        // it.
        if (container == Container.WEBM) return ff.hasEncoder("libopus") ? "libopus" : "libvorbis";
        return "aac";
    }

    /** Video arguments for the chosen encoder honoring quality. The output is
     *  always yuv420p for broad player support. */
    public java.util.List<String> videoArgs(String encoder) {
        java.util.List<String> a = new java.util.ArrayList<>();
        a.add("-c:v"); a.add(encoder);
        boolean custom = quality == Quality.CUSTOM;
        // q indexes each three-entry CRF or CQ table as LOW 0, MEDIUM 1 and HIGH 2. CUSTOM also
        // maps to 2, but every branch that reads a table is skipped for CUSTOM.
        int q = switch (quality) { case LOW -> 0; case MEDIUM -> 1; default -> 2; };
        switch (encoder) {
            case "libx264" -> {
                a.addAll(java.util.List.of("-preset", "medium", "-pix_fmt", "yuv420p"));
                // For example, MEDIUM gives -crf 23 and HIGH gives -crf 18.
                if (custom) bitrate(a); else a.addAll(java.util.List.of("-crf", String.valueOf(new int[]{28, 23, 18}[q])));
                a.addAll(java.util.List.of("-profile:v", "high"));
            }
            case "libx265" -> {
                a.addAll(java.util.List.of("-preset", "medium", "-pix_fmt", "yuv420p", "-tag:v", "hvc1"));
                if (custom) bitrate(a); else a.addAll(java.util.List.of("-crf", String.valueOf(new int[]{32, 28, 22}[q])));
            }
            case "libsvtav1" -> {
                a.addAll(java.util.List.of("-preset", "8", "-pix_fmt", "yuv420p"));
                if (custom) bitrate(a); else a.addAll(java.util.List.of("-crf", String.valueOf(new int[]{42, 35, 28}[q])));
            }
            case "libaom-av1" -> {
                a.addAll(java.util.List.of("-cpu-used", "6", "-row-mt", "1", "-pix_fmt", "yuv420p"));
                // With libaom, "-b:v 0" next to -crf selects constant-quality mode rather than a
                // bitrate cap.
                if (custom) bitrate(a);
                else a.addAll(java.util.List.of("-crf", String.valueOf(new int[]{40, 33, 26}[q]), "-b:v", "0"));
            }
            case "libvpx-vp9" -> {
                a.addAll(java.util.List.of("-deadline", "good", "-cpu-used", "4", "-row-mt", "1", "-pix_fmt", "yuv420p"));
                if (custom) bitrate(a);
                else a.addAll(java.util.List.of("-crf", String.valueOf(new int[]{40, 33, 26}[q]), "-b:v", "0"));
            }
            default -> { // hardware encoders
                a.addAll(java.util.List.of("-pix_fmt", "yuv420p"));
                // Only NVENC without CUSTOM gets variable-rate constant-quality mode. The other
                // hardware encoders, and NVENC under CUSTOM, get a plain target bitrate.
                if (encoder.endsWith("_nvenc") && !custom) {
                    a.addAll(java.util.List.of("-rc", "vbr", "-cq", String.valueOf(new int[]{32, 26, 20}[q]), "-b:v", "0"));
                } else {
                    // This scales the bitrate with pixels per second. For example, HIGH at
                    // 1920x1080 and 30 fps gives 0.16 × 62,208,000 / 1000 = 9953.28, which
                    // truncates to 9953k. The first factor is a double, so the product cannot
                    // overflow int.
                    int kb = custom ? bitrateKbps : (int) (new double[]{0.04, 0.08, 0.16}[q]
                            * width * height * fps / 1000.0);
                    a.addAll(java.util.List.of("-b:v", kb + "k"));
                }
            }
        }
        // This gives hevc hardware encoders the hvc1 tag outside WebM. The contains check stops a
        // second tag after libx265, which already adds one.
        if (encoder.startsWith("hevc") && container != Container.WEBM && !a.contains("-tag:v"))
            a.addAll(java.util.List.of("-tag:v", "hvc1"));
        return a;
    }

    /**
     * maxrate is 1.5× and bufsize 2× the target. For example, 12000 gives 18000k and 24000k; the
     * maxrate product is truncated to an int.
     */
    private void bitrate(java.util.List<String> a) {
        a.addAll(java.util.List.of("-b:v", bitrateKbps + "k",
                "-maxrate", (int) (bitrateKbps * 1.5) + "k", "-bufsize", (bitrateKbps * 2) + "k"));
    }

    /** Human summary for the export queue. */
    public String describe() {
        // Locale.ROOT keeps the digits and the lowercased quality name the same on any default
        // locale. The defaults give "1920x1080 30fps MP4 H.264 high".
        return String.format(java.util.Locale.ROOT, "%dx%d %dfps %s %s %s",
                width, height, fps, container.label, codec.label,
                quality == Quality.CUSTOM ? bitrateKbps + " kbps" : quality.name().toLowerCase(java.util.Locale.ROOT));
    }
}
