/*
 * Covers editing through EditorSession and TimelineOps with undo and redo, AnimatedValue
 * interpolation between keys, CameraSolver in path, original and free modes, and Srt parsing into
 * cues in editor time. Times are editor ticks built with Time.ofSeconds; spans() turns a project's
 * clips of one type into sorted second ranges, so timeline states compare as plain lists.
 */
package dev.zenrerex.core.timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenrerex.core.camera.CameraMode;
import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.camera.CameraSolver;
import dev.zenrerex.core.camera.CameraState;
import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.keyframe.Interpolation;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.MediaKind;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.text.Srt;
import dev.zenrerex.core.time.Time;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Timeline editing with undo, keyframes, camera paths and subtitle import. */
class EditingTest {
    private static long s(double seconds) {
        return Time.ofSeconds(seconds);
    }

    /** The project's clips of one type as "start-end" in seconds, in time order. */
    private static List<String> spans(Project p, ClipType type) {
        // Sorted by start, because allClips gathers clips across tracks in no time order.
        return p.allClips().stream().filter(c -> c.type == type).sorted(Comparator.comparingLong(c -> c.start))
                .map(c -> Time.toSeconds(c.start) + "-" + Time.toSeconds(c.end())).toList();
    }

    @Test
    void placeMoveTrimSplitRippleDeleteThenUndoRedo() {
        Project p = Project.createDefault("Edit");
        MediaItem m = new MediaItem();
        m.id = "v";
        m.name = "v.mp4";
        // The path need not exist: editing reads only the item's recorded info (10 s, video and
        // audio).
        m.path = "/nowhere/v.mp4";
        m.kind = MediaKind.VIDEO;
        m.info.hasVideo = m.info.hasAudio = true;
        m.info.duration = s(10);
        p.media.add(m);
        EditorSession session = new EditorSession(p, null);

        Clip video = session.addMedia(m, null, 0);
        assertEquals(2, session.selectedClips().size(), "the linked audio is selected with the video");
        // Wrapped in edit, the move becomes one undo step labelled "Move"; both selected clips
        // start at 1 s afterwards.
        session.edit("Move", () -> TimelineOps.move(session.project(), session.selectedClips(), s(1), 0));
        session.edit("Trim", () -> TimelineOps.trimStart(session.project(), video, s(2)));
        // The video now starts at 2 s, one second after its previous start of 1 s, so its sourceIn
        // is 1 s.
        assertEquals(s(1), video.sourceIn);
        // Moved to zero, the video stops where its earlier audio partner reaches zero.
        assertTrue(TimelineOps.moveToTrack(session.project(), video, session.project().trackOf(video), 0));
        assertEquals(List.of("1.0-10.0"), spans(session.project(), ClipType.VIDEO));
        assertEquals(List.of("0.0-10.0"), spans(session.project(), ClipType.AUDIO));
        TimelineOps.moveToTrack(session.project(), video, session.project().trackOf(video), s(2));
        session.setPlayhead(s(5));
        // The split cuts both linked clips at 5 s; the right video half's sourceIn is 1 + (5 - 2)
        // = 4 s.
        session.split();
        assertEquals(s(4), session.project().trackOf(video).clipAt(s(5)).sourceIn);
        assertEquals(List.of("2.0-5.0", "5.0-11.0"), spans(session.project(), ClipType.VIDEO));
        assertEquals(List.of("1.0-5.0", "5.0-11.0"), spans(session.project(), ClipType.AUDIO));

        session.select(video, false);
        // The ripple closes each deleted piece's own gap: video 5-11 moves back 3 s to 2-8, audio
        // 5-11 moves back 4 s to 1-7.
        session.deleteSelection(true);
        assertEquals(List.of("2.0-8.0"), spans(session.project(), ClipType.VIDEO));
        assertEquals(List.of("1.0-7.0"), spans(session.project(), ClipType.AUDIO));

        session.undo();
        assertEquals(List.of("2.0-5.0", "5.0-11.0"), spans(session.project(), ClipType.VIDEO));
        session.undo();
        // Undoing the split and the trim restores the state saved before Trim, so the unrecorded
        // moveToTrack changes vanish with it.
        session.undo();
        assertEquals(List.of("1.0-11.0"), spans(session.project(), ClipType.VIDEO));
        assertEquals("Move", session.undoStack().undoLabel());
        session.redo();
        assertEquals(List.of("2.0-11.0"), spans(session.project(), ClipType.VIDEO));
        session.undo();
        session.undo();
        // The three undos remove the trim, the move and the add in turn, leaving no clips.
        session.undo();
        assertTrue(session.project().allClips().isEmpty());
        assertEquals(s(5), session.playhead(), "undo never moves the playhead");
    }

    @Test
    void keyframesInterpolatePerSegment() {
        AnimatedValue v = AnimatedValue.of(3);
        assertEquals(3, v.at(s(7)));
        v.setKey(200, 20, Interpolation.LINEAR);
        // Keys set out of order are kept sorted by time, and before the first key the value holds
        // at that key.
        v.setKey(0, 0, Interpolation.LINEAR);
        v.setKey(100, 10, Interpolation.EASE_IN);
        assertEquals(0, v.at(-50));
        assertEquals(5, v.at(50), 1e-9);
        // A key's interpolation shapes the segment that starts at it: at 150, t = 0.5 and the
        // ease-in gives 0.5^3 = 0.125.
        assertEquals(10 + 10 * 0.125, v.at(150), 1e-9);
        assertEquals(20, v.at(1000));
        // Setting a key at an existing time replaces only its value, so 12 + (20 - 12) * 0.125.
        v.setKey(100, 12, Interpolation.HOLD);
        assertEquals(12 + 8 * 0.125, v.at(150), 1e-9, "an existing key keeps its easing");
    }

    @Test
    void pathCameraPassesThroughItsKeysTheShortWayRound() {
        CameraRig rig = new CameraRig();
        rig.mode = CameraMode.PATH;
        CameraState a = new CameraState().set(0, 64, 0, 350, 0);
        CameraState b = new CameraState().set(10, 64, 20, 10, 30);
        b.fov = 50;
        // Keys added out of order end up sorted, and in PATH mode a new key gets CATMULL_ROM
        // interpolation.
        rig.addOrReplace(s(2), b, 0);
        rig.addOrReplace(0, a, 0);
        assertEquals(0, rig.keys.get(0).time);
        assertEquals(Interpolation.CATMULL_ROM, rig.keys.get(0).interp);
        // The scene has no entities, and its recorded camera sits at (-1,-1,-1) so ORIGINAL mode
        // is easy to tell apart.
        CameraSolver.Scene scene = new CameraSolver.Scene() {
            @Override
            public double[] entityPose(int entity, double tick) {
                return null;
            }

            @Override
            public CameraState recordedCamera(double tick) {
                return new CameraState().set(-1, -1, -1, 0, 0);
            }
        };
        CameraState mid = CameraSolver.solve(rig, s(1), 20, scene);
        assertEquals(5, mid.x, 1e-9);
        assertEquals(10, mid.z, 1e-9);
        assertEquals(15, mid.pitch, 1e-9);
        // Yaw 350 to 10 passes through 360, the short way, rather than through 180.
        assertEquals(360, mid.yaw, 1e-9);
        // 60 lies halfway between a's default fov and b's 50.
        assertEquals(60, mid.fov, 1e-9);
        // Past the last key the camera holds that key.
        CameraState end = CameraSolver.solve(rig, s(5), 100, scene);
        assertEquals(10, end.x, 1e-9);
        rig.mode = CameraMode.ORIGINAL;
        assertEquals(-1, CameraSolver.solve(rig, s(1), 20, scene).x);

        // Constant speed glides through eased straight segments too.
        rig.mode = CameraMode.FREE;
        rig.constantSpeed = true;
        for (var k : rig.keys) k.interp = Interpolation.EASE_IN;
        // With constant speed, halfway in time is halfway in distance even though every key eases
        // in.
        assertEquals(5, CameraSolver.solve(rig, s(1), 20, scene).x, 1e-6);
    }

    @Test
    void subtitlesBecomeCuesInEditorTicks(@TempDir Path dir) throws IOException {
        Path srt = dir.resolve("a.srt");
        Files.writeString(srt, "1\n00:00:01,500 --> 00:00:03,000\nHello\n\n2\n00:01:02,250 --> 00:01:04,000\nWorld\n");
        // Cue times become editor ticks: 00:01:02,250 is 62.25 s.
        assertEquals(List.of(new Srt.Cue(s(1.5), s(3), "Hello"), new Srt.Cue(s(62.25), s(64), "World")), Srt.read(srt));

        // Windows editors write a BOM and CRLF; a caption may span lines and use a dot separator.
        Files.write(srt, ("\uFEFF1\r\n00:00:00,040 --> 00:00:02.5\r\nTwo\r\nlines\r\n \r\n"
                + "2\r\n01:00:00,000 --> 01:00:01,000\r\n<i>Last</i>\r\n").getBytes(StandardCharsets.UTF_8));
        // A BOM, CRLF line ends, a dot before the fraction and a blank line holding only a space
        // must all still parse.
        List<Srt.Cue> cues = Srt.read(srt);
        // Caption lines are joined with \n, and markup such as <i> is kept as written.
        assertEquals(new Srt.Cue(Time.ofMillis(40), s(2.5), "Two\nlines"), cues.get(0));
        assertEquals(new Srt.Cue(s(3600), s(3601), "<i>Last</i>"), cues.get(1));
        assertEquals(2, cues.size());

        // A file with no cues gives an empty list, not an exception.
        Files.writeString(srt, "not subtitles\n\n");
        assertTrue(Srt.read(srt).isEmpty());
    }
}
