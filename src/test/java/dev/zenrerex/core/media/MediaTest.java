/*
 * Exercises the FFmpeg-backed media layer end to end against files generated once per class. The
 * inputs are a one-second 64x36 30 fps H.264 video with AAC audio, a one-second 48 kHz stereo sine
 * WAV, a 16x16 red PNG, and a text file named as MP4. Setup fails at once through Fixtures.ffmpeg
 * when ffmpeg is missing. Probing, thumbnails, the audio cache, background frame decoding, the
 * mixer's pan, volume and fade, and export are each checked against numbers derived from these
 * inputs, such as frame counts, sample counts and peak levels.
 */
package dev.zenrerex.core.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenrerex.core.Fixtures;
import dev.zenrerex.core.audio.AudioMixer;
import dev.zenrerex.core.export.ExportJob;
import dev.zenrerex.core.export.ExportSettings;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.MediaKind;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.ProjectIO;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.TimelineOps;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Media through FFmpeg: probing, thumbnails, decoded audio, the mixer and export. */
class MediaTest {
    @TempDir
    static Path dir;
    static FFmpeg ff;
    static Path mp4, wav, png, broken;

    /** Amplitude of the generated stereo tone. */
    static final double SINE = 0.5;

    @BeforeAll
    static void makeMedia() throws Exception {
        ff = Fixtures.ffmpeg();
        // -shortest ends the output at the shorter input; both inputs last one second, so the
        // probe expects about 1.0 s.
        mp4 = Fixtures.make(ff, dir, "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=64x36:rate=30:duration=1",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest");
        wav = tone("tone.wav", 1);
        png = Fixtures.png(dir, "still.png", 16, 16, 0xFFFF0000);
        // Text bytes behind a video extension, used to trigger the probe, thumbnail and cache
        // failures.
        broken = Files.writeString(dir.resolve("broken.mp4"), "not a video");
    }

    private static Path tone(String name, double seconds) throws Exception {
        // The same expression is used for both channels, joined by '|' in the aevalsrc source, so
        // each channel peaks at SINE, here 0.5.
        String sine = SINE + "*sin(2*PI*440*t)";
        // d sets the length in seconds: d=1 at s=48000 gives 48000 frames, and d=0.5 gives 24000.
        return Fixtures.make(ff, dir, name, "-f", "lavfi", "-i",
                "aevalsrc=" + sine + "|" + sine + ":s=48000:d=" + seconds);
    }

    /**
     * Probes the file so the item carries the real kind and info, as an added media item would.
     */
    private static MediaItem item(Path file) throws MediaException {
        MediaProbe.Probed pr = MediaProbe.probe(ff, file);
        return Fixtures.item(file, pr.kind(), pr.info());
    }

    private static AudioSource decoded(AudioCache cache, MediaItem m) {
        try {
            return cache.get(m.file());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Samples are interleaved stereo, so frame i of a channel sits at index i*2+channel; from and
     * to count frames, not array slots.
     */
    private static double peak(float[] stereo, int channel, int from, int to) {
        double p = 0;
        for (int i = from; i < to; i++) p = Math.max(p, Math.abs(stereo[i * 2 + channel]));
        return p;
    }

    @Test
    void probeTellsTheKindAndRefusesNonMedia() throws Exception {
        assertFalse(ff.version.isBlank());
        MediaProbe.Probed v = MediaProbe.probe(ff, mp4);
        assertEquals(MediaKind.VIDEO, v.kind());
        // List equality compares boxed values, so width and height must box to Integer, fps to
        // Double 30.0 and hasAudio to Boolean.
        assertEquals(List.of(64, 36, 30.0, true),
                List.of(v.info().width, v.info().height, v.info().fps, v.info().hasAudio));
        // A 0.1 s tolerance, since the probed duration of the encoded file may differ slightly
        // from the requested second.
        assertEquals(1.0, Time.toSeconds(v.info().duration), 0.1);
        MediaProbe.Probed a = MediaProbe.probe(ff, wav);
        assertEquals(MediaKind.AUDIO, a.kind());
        assertEquals(List.of(48000, 2, false), List.of(a.info().sampleRate, a.info().audioChannels, a.info().hasVideo));
        MediaProbe.Probed i = MediaProbe.probe(ff, png);
        assertEquals(MediaKind.IMAGE, i.kind());
        // A still has no duration, so the probe reports 0 as a long.
        assertEquals(List.of(16, 16, 0L), List.of(i.info().width, i.info().height, i.info().duration));

        // There are four refusals: unreadable content, a text file, a missing path and a null
        // FFmpeg; only the first has its message prefix checked.
        MediaException e = assertThrows(MediaException.class, () -> MediaProbe.probe(ff, broken));
        assertTrue(e.getMessage().startsWith("Unreadable or corrupted file"), e.getMessage());
        Path notes = Files.writeString(dir.resolve("notes.txt"), "x");
        assertThrows(MediaException.class, () -> MediaProbe.probe(ff, notes));
        assertThrows(MediaException.class, () -> MediaProbe.probe(ff, dir.resolve("gone.mp4")));
        assertThrows(MediaException.class, () -> MediaProbe.probe(null, wav));
    }

    @Test
    void thumbnailsForVideoAndImage() throws Exception {
        try (ThumbnailService thumbs = new ThumbnailService(ff, new ImageLoader(ff, 1 << 24), dir.resolve("thumbs"))) {
            MediaItem v = item(mp4);
            BufferedImage poster = ImageIO.read(thumbs.poster(mp4, v.kind, v.info).get(60, TimeUnit.SECONDS).toFile());
            // 160x90 has the same 16:9 ratio as the 64x36 source.
            assertEquals(List.of(160, 90), List.of(poster.getWidth(), poster.getHeight()));
            BufferedImage strip = ImageIO.read(thumbs.filmstrip(mp4, v.info).get(60, TimeUnit.SECONDS).toFile());
            // The filmstrip is 12 tiles of 96 pixels side by side, 54 high, again 16:9.
            assertEquals(List.of(12 * 96, 54), List.of(strip.getWidth(), strip.getHeight()));
            BufferedImage still = ImageIO.read(
                    thumbs.poster(png, MediaKind.IMAGE, null).get(60, TimeUnit.SECONDS).toFile());
            // The sampled pixel of the still's poster must be the PNG's opaque red.
            assertEquals(0xFFFF0000, still.getRGB(45, 45));

            // The failure arrives through the future, so get throws ExecutionException with the
            // MediaException as its cause.
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> thumbs.poster(broken, MediaKind.VIDEO, v.info).get(60, TimeUnit.SECONDS));
            assertInstanceOf(MediaException.class, e.getCause());
        }
    }

    @Test
    void audioCacheDecodesOnceAndAgainWhenTheFileChanges() throws Exception {
        Path changing = tone("changing.wav", 1);
        try (AudioCache cache = new AudioCache(ff, dir.resolve("audio"))) {
            AudioSource src = cache.get(changing);
            // One second at 48000 Hz gives 48000 frames.
            assertEquals(48000, src.frames);
            assertEquals(SINE, src.peak, 0.01);
            // A quarter period of 440 Hz is 48000/440/4 ≈ 27.27 frames, where the sine peaks, so
            // sampleAt at that fractional position reads about 0.5.
            assertEquals(SINE, Math.abs(src.sampleAt(48000 / 440.0 / 4, 0)), 0.01);
            // A second get of the unchanged file returns the same object instead of decoding
            // again.
            assertSame(src, cache.get(changing));

            // The file is rewritten at half length, and evict makes the next get decode it again,
            // so frames drop to 24000.
            tone("changing.wav", 0.5);
            cache.evict(changing);
            assertEquals(24000, cache.get(changing).frames);
            assertThrows(MediaException.class, () -> cache.get(broken));
        }
    }

    @Test
    void previewDecodesVideoFramesInTheBackground() throws Exception {
        double dur = Time.toSeconds(item(mp4).info.duration);
        try (VideoFrameService videos = new VideoFrameService(ff, 4, 64 << 20, 2)) {
            // The frame at 0 s, fetched first so the later requests find it cached.
            Frame first = videos.get(mp4, 30, dur, 64, 36, 0);
            CountDownLatch repainted = new CountDownLatch(1);
            // Holding the service's lock keeps the read-ahead worker of the cached frame from
            // starting, so the missing frame asked for next is left to that worker.
            synchronized (videos) {
                assertSame(first, videos.request(mp4, 30, dur, 64, 36, 0, 2, null));
                // The 0.8 s frame is not decoded yet, so the request still returns the frame
                // already held and later runs the callback.
                assertSame(first, videos.request(mp4, 30, dur, 64, 36, 0.8, 0, repainted::countDown));
            }
            assertTrue(repainted.await(10, TimeUnit.SECONDS), "the missing frame's caller repaints");
            // Once the callback has run, an exact 0.8 s frame is cached and is a different object
            // from the first.
            assertNotSame(first, videos.cachedExact(mp4, 30, dur, 64, 36, 0.8));
        }
    }

    @Test
    void mixerFadesAndPansEachClip() throws Exception {
        Project p = Project.createDefault("Mix");
        MediaItem m = item(wav);
        p.media.add(m);
        Clip left = TimelineOps.placeMedia(p, m, null, 0);
        // Pan -1 sends this clip fully to channel 0, and its half-second fade-in ramps up from
        // silence.
        left.audio.pan.value = -1;
        left.audio.fadeIn = Time.ofSeconds(0.5);
        Clip right = TimelineOps.placeMedia(p, m, null, 0);
        right.audio.pan.value = 1;
        right.audio.volume.value = 0.5;
        // Placing the same media twice at time 0 gave the clips separate tracks, so they overlap
        // and are mixed together.
        assertNotSame(p.trackOf(left), p.trackOf(right));

        // One second of interleaved stereo: 48000 frames, 96000 floats.
        float[] out = new float[48000 * 2];
        AudioMixer.State st = new AudioMixer.State();
        try (AudioCache cache = new AudioCache(ff, dir.resolve("mix"))) {
            // The lambda cannot throw IOException, so decoded rethrows it unchecked.
            AudioMixer.mix(p, 0, 48000, out, x -> decoded(cache, x), st);
        }
        assertFalse(st.incomplete);
        // The test expects a fully panned clip at volume 1 to peak at SINE*sqrt(2) ≈ 0.707, and
        // the half-volume clip at half that, ≈ 0.354.
        double full = SINE * Math.sqrt(2);
        // Channel 1 carries only the right clip, because the left clip is panned fully to channel
        // 0.
        assertEquals(full / 2, peak(out, 1, 2400, 45000), 0.01, "right: the half-volume clip alone");
        assertEquals(full, peak(out, 0, 30000, 45000), 0.01, "left: the other clip after its fade");
        // Frames 11800 to 12200 lie around 0.25 s, halfway through the 0.5 s fade, where the left
        // clip is at half its full peak.
        assertEquals(full / 2, peak(out, 0, 11800, 12200), 0.01, "halfway through the fade in");
        // The first 1200 frames (25 ms) stay below 6% of full, close to silence at the start of
        // the fade.
        assertTrue(peak(out, 0, 0, 1200) < full * 0.06, "start of the fade in");
    }

    /**
     * A small, low-quality output under dir/out keeps each export quick; callers change only the
     * fields their test needs.
     */
    private static ExportSettings settings(String name) {
        ExportSettings s = new ExportSettings();
        s.width = 64;
        s.height = 36;
        s.fps = 30;
        s.quality = ExportSettings.Quality.LOW;
        s.outputPath = dir.resolve("out").resolve(name).toString();
        return s;
    }

    @Test
    void exportRendersAOneSecondProjectToMp4() throws Exception {
        Project p = Project.createDefault("Export");
        MediaItem still = item(png), tone = item(wav);
        p.media.addAll(List.of(still, tone));
        // The still's clip is set to one second to match the tone, so the project renders 30
        // frames at 30 fps.
        TimelineOps.placeMedia(p, still, null, 0).duration = Time.ofSeconds(1);
        TimelineOps.placeMedia(p, tone, null, 0);
        ExportSettings s = settings("movie.mp4");
        try (AudioCache cache = new AudioCache(ff, dir.resolve("export-audio"))) {
            ExportJob job = new ExportJob(ff, ProjectIO.deepCopy(p), s, Fixtures.stills(), cache, dir.resolve("tmp"));
            job.run();
            assertEquals(ExportJob.State.DONE, job.state(), job.message());
            // 1 s at 30 fps is 30 frames.
            assertEquals(30, job.framesDone());
        }
        FFmpeg.Result r = FFmpeg.run(ff.probeCmd("-v", "error", "-show_entries",
                "stream=codec_type,width,height,r_frame_rate", "-of", "csv=p=0", s.outputPath), 30000);
        // The output has one video stream at 64x36 and 30/1, plus one audio stream.
        assertEquals(List.of("video,64,36,30/1", "audio,0/0"), r.stdout().lines().toList());
    }

    @Test
    void finishedExportWritesEveryRenderedFrame() throws Exception {
        // Five 640x360 frames render while the encoder is still starting, so most wait in the
        // queue to the writer when the last is done.
        Project p = Project.createDefault("Frames");
        // Five frame durations at 30 fps make a five-frame colour clip.
        TimelineOps.placeGenerated(p, ClipType.COLOR, null, 0, 5 * Time.frameDuration(30));
        ExportSettings s = settings("frames.mp4");
        s.width = 640;
        s.height = 360;
        ExportJob job = new ExportJob(ff, p, s, Fixtures.stills(), null, dir.resolve("tmp"));
        job.run();
        assertEquals(ExportJob.State.DONE, job.state(), job.message());
        FFmpeg.Result r = FFmpeg.run(ff.probeCmd("-v", "error", "-count_frames", "-show_entries",
                "stream=nb_read_frames", "-of", "csv=p=0", s.outputPath), 30000);
        // -count_frames makes ffprobe decode and count the frames, so 5 means every queued frame
        // reached the file.
        assertEquals("5", r.stdout().trim());
    }

    @Test
    void cancelledAndImpossibleExportsLeaveNoFile() throws Exception {
        Project p = Project.createDefault("Cancel");
        // Ten seconds at 30 fps is 300 frames, so framesDone below 300 shows that the cancel
        // stopped the render early.
        TimelineOps.placeGenerated(p, ClipType.COLOR, null, 0, Time.ofSeconds(10));
        ExportSettings s = settings("cancelled.mp4");
        // A one-element array lets the lambda, built before the job exists, reach the job once it
        // is assigned.
        ExportJob[] job = new ExportJob[1];
        // Cancels mid-render, once the encoder has opened its output file.
        job[0] = new ExportJob(ff, p, s, Fixtures.stills(() -> {
            // consumeStale runs once per composited frame, so the cancel fires on the first frame
            // after the output file appears.
            if (Files.exists(Path.of(s.outputPath))) job[0].cancel();
        }), null, dir.resolve("tmp"));
        job[0].run();
        assertEquals(ExportJob.State.CANCELLED, job[0].state());
        assertTrue(job[0].framesDone() < 300);
        // The cancelled job removed its partly written output.
        assertFalse(Files.exists(Path.of(s.outputPath)));

        // Width 63 is odd, and the job must end FAILED.
        s.width = 63;
        ExportJob odd = new ExportJob(ff, p, s, Fixtures.stills(), null, dir.resolve("tmp"));
        odd.run();
        assertEquals(ExportJob.State.FAILED, odd.state());
        // A default project with nothing placed gives the job nothing to render, so it must fail
        // as well.
        ExportJob none = new ExportJob(ff, Project.createDefault("Empty"), settings("empty.mp4"), Fixtures.stills(),
                null, dir.resolve("tmp"));
        none.run();
        assertEquals(ExportJob.State.FAILED, none.state());
        // s.outputPath is the path the odd-width job used, so this shows that job left no file
        // there.
        assertFalse(Files.exists(Path.of(s.outputPath)));
    }
}
