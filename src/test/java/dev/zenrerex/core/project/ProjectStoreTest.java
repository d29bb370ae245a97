/*
 * Saves a project to one file and loads it back, then drives the project library: creating,
 * naming, renaming, duplicating, packing and unpacking projects, and refusing damaged files and
 * packages. sample() builds one project with an image clip, an effect, opacity keys and a text
 * clip, so a round trip has several kinds of data to keep. Each test gets its own temporary
 * directory. The library test runs its steps in order, because each later name ("Intro 2", "Out_ro
 * 3") depends on the projects that earlier steps left in the library.
 */
package dev.zenrerex.core.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.zenrerex.core.effects.EffectRegistry;
import dev.zenrerex.core.keyframe.Interpolation;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.TimelineOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The .mcut file and the project library. */
class ProjectStoreTest {
    /**
     * JUnit makes a new directory for each test and removes it afterwards, so library contents
     * never leak between tests.
     */
    @TempDir
    Path dir;

    /**
     * The media path only has to exist for pack and unpack; save and load never read the media
     * file, so the first test passes a path that was never written.
     */
    private Project sample(String name, Path mediaFile) {
        Project p = Project.createDefault(name);
        MediaItem m = new MediaItem();
        m.id = "m1";
        m.name = "clip.png";
        m.path = mediaFile.toString();
        m.kind = MediaKind.IMAGE;
        p.media.add(m);
        Clip img = TimelineOps.placeMedia(p, m, null, Time.ofSeconds(1));
        img.effects.add(EffectRegistry.get("brightness").create());
        // Two opacity keys with different interpolations, so the saved curve must keep both values
        // and both easing kinds.
        img.transform.opacity.setKey(0, 0, Interpolation.LINEAR);
        img.transform.opacity.setKey(Time.ofSeconds(1), 1, Interpolation.EASE_IN);
        Clip text = TimelineOps.placeGenerated(p, ClipType.TEXT, null, 0, Time.ofSeconds(2));
        text.text.text = "Hello";
        return p;
    }

    @Test
    void saveAndLoadKeepTheWholeProject() throws IOException {
        Project p = sample("Trip", dir.resolve("clip.png"));
        Path file = dir.resolve("trip" + ProjectIO.EXTENSION);
        ProjectIO.save(p, file);
        Project q = ProjectIO.load(file);
        // Comparing snapshots checks every saved part of the project in one assertion rather than
        // field by field.
        assertEquals(ProjectIO.snapshot(p), ProjectIO.snapshot(q));
        assertEquals("Hello", q.allClips().stream().filter(c -> c.type == ClipType.TEXT).findFirst()
                .orElseThrow().text.text);
        assertEquals(MediaItem.Status.PENDING, q.media.get(0).status);
    }

    @Test
    void libraryCreatesOpensRenamesDuplicatesAndPackages() throws IOException {
        // Known content ("pixels") lets the test prove later that unpack copied this exact file.
        Path media = Files.writeString(dir.resolve("clip.png"), "pixels");
        ProjectStore store = new ProjectStore(dir.resolve("lib"));
        Project p = sample("Intro", media);
        Path file = store.create(p);
        // create places each project in its own folder, projectsDir/<name>/MAIN.
        assertEquals(store.projectsDir().resolve("Intro").resolve(ProjectStore.MAIN), file);
        // The folder "Intro" is taken, so a second project of that name is stored and opened as
        // "Intro 2".
        assertEquals("Intro 2", ProjectStore.open(store.create(Project.createDefault("Intro"))).name);

        Project opened = ProjectStore.open(file);
        assertEquals(p.id, opened.id);
        // The colon is replaced by an underscore, and the whole folder moves, so the old folder
        // must be gone.
        Path renamed = store.rename(file, opened, "Out:ro");
        assertFalse(Files.exists(file.getParent()));
        assertEquals("Out_ro", ProjectStore.open(renamed).name);
        // Renaming onto a name another project already uses fails with IOException rather than
        // merging the two folders.
        assertThrows(IOException.class, () -> store.rename(renamed, opened, "Intro 2"));

        // A duplicate takes the next free name and a new id, and its media still points at the
        // original file.
        Project dup = ProjectStore.open(store.duplicate(opened, "Out_ro"));
        assertEquals("Out_ro 2", dup.name);
        assertNotEquals(opened.id, dup.id);
        assertEquals(media.toString(), dup.media.get(0).path);

        // The media file is deleted once packing is done, so unpack can only succeed by using the
        // copy inside the package.
        Path pkg = ProjectStore.pack(opened, dir.resolve("out/Out_ro" + ProjectStore.PACKAGE_EXT));
        Files.delete(media);
        // "Out_ro" and "Out_ro 2" exist, so the unpacked project becomes "Out_ro 3", with its
        // media copied into its own media folder and the path rewritten to match.
        Project unpacked = ProjectStore.open(store.unpack(pkg));
        assertEquals("Out_ro 3", unpacked.name);
        Path copied = Path.of(unpacked.media.get(0).path);
        assertEquals(store.projectsDir().resolve("Out_ro 3/media/clip.png"), copied);
        assertEquals("pixels", Files.readString(copied));
        assertEquals(opened.allClips().size(), unpacked.allClips().size());
        // Sorted because the test does not rely on list order; "Intro" was renamed, which leaves
        // four projects.
        assertEquals(List.of("Intro 2", "Out_ro", "Out_ro 2", "Out_ro 3"),
                store.list().stream().map(ProjectStore.Entry::name).sorted().toList());

        // The imported media move with a renamed project's folder.
        Path moved = store.rename(store.projectsDir().resolve("Out_ro 3/" + ProjectStore.MAIN), unpacked, "Packed");
        // After the rename the media path must point into the new folder, or the read fails.
        assertEquals("pixels", Files.readString(Path.of(ProjectStore.open(moved).media.get(0).path)));
    }

    @Test
    void damagedFilesAreRefused() throws IOException {
        Path file = dir.resolve("p.mcut");
        // A truncated document, an array root, a tracks value of the wrong type and an unaccepted
        // format version must each be refused, not half loaded.
        for (String bad : List.of("{\"name\": \"x\", \"tracks\": [", "[1, 2]", "{\"tracks\": 5}",
                "{\"formatVersion\": 99}")) {
            Files.writeString(file, bad);
            assertThrows(IOException.class, () -> ProjectIO.load(file), bad);
        }
        // A missing file is also reported as IOException.
        assertThrows(IOException.class, () -> ProjectIO.load(dir.resolve("missing.mcut")));

        ProjectStore store = new ProjectStore(dir.resolve("lib"));
        Path evil = dir.resolve("evil.mcutpkg");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(evil))) {
            // An entry name that climbs out with ".." must make unpack fail.
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(1);
        }
        assertThrows(IOException.class, () -> store.unpack(evil));
        // This is where the entry would land if extracted from a project folder inside
        // projectsDir, so nothing may have been written there.
        assertFalse(Files.exists(store.projectsDir().resolve("escaped.txt")));
        Path empty = dir.resolve("empty.mcutpkg");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(empty))) {
            // A package with media but no project file is refused.
            zip.putNextEntry(new ZipEntry("media/a.png"));
        }
        assertThrows(IOException.class, () -> store.unpack(empty));
    }
}
