package dev.zenrerex.core.project;

import dev.zenrerex.core.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The on-disk project library.
 *
 * <pre>
 * &lt;root&gt;/projects/&lt;Name&gt;/project.mcut   saved project
 *                          /autosave.mcut  crash recovery copy
 *                          /media/         media extracted from an imported .mcutpkg
 * </pre>
 * Also owns the open-project lock used to detect crashed sessions, media relinking,
 * self-contained package export/import (.mcutpkg) and recursive deletion.
 */
public final class ProjectStore {

    public static final String MAIN = "project.mcut";
    public static final String AUTOSAVE = "autosave.mcut";
    public static final String LOCK = ".open.lock";
    public static final String PACKAGE_EXT = ".mcutpkg";

    private final Path root;

    public ProjectStore(Path root) { this.root = root; }

    public Path root() { return root; }
    public Path projectsDir() { return root.resolve("projects"); }

    // ------------------------------------------------------------------ library

    /** Summary of one stored project. */
    public record Entry(String name, Path dir, long modified, boolean crashed) {
        public Path file() { return dir.resolve(MAIN); }
    }

    /**
     * Lists every folder under projects that holds a main file or an autosave, newest first. An
     * I/O failure while listing is only logged, and whatever was gathered so far is returned.
     */
    public List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        Path dir = projectsDir();
        if (!Files.isDirectory(dir)) return out;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                Path main = p.resolve(MAIN);
                Path auto = p.resolve(AUTOSAVE);
                // A folder with only an autosave still counts as a project. Folders with neither
                // file are skipped.
                if (!Files.isRegularFile(main) && !Files.isRegularFile(auto)) continue;
                // mtime gives 0 for a missing file, so the newer of the two existing files wins.
                long mod = Math.max(mtime(main), mtime(auto));
                // The crashed flag means only that a lock file is present.
                out.add(new Entry(p.getFileName().toString(), p, mod, Files.exists(p.resolve(LOCK))));
            }
        } catch (IOException e) {
            Log.warn("Could not list projects: {}", e.toString());
        }
        out.sort((a, b) -> Long.compare(b.modified, a.modified));
        return out;
    }

    /**
     * A missing or unreadable file counts as 0, so it sorts as oldest and never looks newer than
     * anything.
     */
    private static long mtime(Path p) {
        try { return Files.isRegularFile(p) ? Files.getLastModifiedTime(p).toMillis() : 0; }
        catch (IOException e) { return 0; }
    }

    /**
     * Characters not allowed in Windows file names become '_', so "a/b:c" becomes "a_b_c". Null,
     * blank, "." and ".." become "Untitled", so the result never names projects itself or its
     * parent. The result is cut to 64 chars after the replacement.
     */
    public static String safeName(String name) {
        String s = name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        if (s.isEmpty() || s.equals(".") || s.equals("..")) s = "Untitled";
        if (s.length() > 64) s = s.substring(0, 64);
        return s;
    }

    /** A folder name based on {@code base} that does not collide with an existing project. */
    public String uniqueName(String base) {
        String b = safeName(base);
        String n = b;
        // The first collision gets " 2", then " 3": "Intro", "Intro 2", "Intro 3". The suffix is
        // added after the 64-char cut.
        int i = 2;
        while (Files.exists(projectsDir().resolve(n))) n = b + " " + (i++);
        return n;
    }

    // ------------------------------------------------------------------ lifecycle

    /** Saves a brand-new project into the library under a unique folder name. */
    public Path create(Project p) throws IOException {
        // The project's name is overwritten with the folder name, so the two always match.
        String name = uniqueName(p.name);
        p.name = name;
        Path dir = projectsDir().resolve(name);
        Files.createDirectories(dir);
        Path file = dir.resolve(MAIN);
        ProjectIO.save(p, file);
        return file;
    }

    /** Opens a project file, resolving relative media paths against its folder. */
    public static Project open(Path file) throws IOException {
        Project p = ProjectIO.load(file);
        // The path is made absolute first, so a bare file name still has a parent folder to
        // resolve against.
        resolveMedia(p, file.toAbsolutePath().getParent());
        return p;
    }

    /** Resolve every relative media path against {@code base}, in place. */
    public static void resolveMedia(Project p, Path base) {
        for (MediaItem m : p.media) {
            if (m.path == null) continue;
            try {
                Path mp = Path.of(m.path);
                // Only relative paths change. A null base, a null path or an unparsable path
                // leaves the item as it is.
                if (!mp.isAbsolute() && base != null) m.path = base.resolve(mp).normalize().toString();
            } catch (InvalidPathException ignored) {}
        }
    }

    // ------------------------------------------------------------------ crash recovery

    /**
     * True if a fresh autosave exists next to {@code file} and the project's lock
     * file indicates an unclean previous session (a crash).
     */
    public static boolean hasRecovery(Path file) {
        // Needs all three: an autosave exists, it is newer than the main file (a missing main
        // counts as 0), and a lock was left behind.
        Path auto = file.resolveSibling(AUTOSAVE);
        return Files.isRegularFile(auto)
                && mtime(auto) > mtime(file)
                && Files.exists(file.resolveSibling(LOCK));
    }

    /** The autosaved snapshot for a project, without touching the main file. */
    public static Project openRecovery(Path file) throws IOException {
        Project p = ProjectIO.load(file.resolveSibling(AUTOSAVE));
        resolveMedia(p, file.toAbsolutePath().getParent());
        return p;
    }

    /**
     * Overwrites any earlier lock with the pid and time. A failed write is only logged, so crash
     * detection is lost for this session.
     */
    public static void lock(Path file) {
        try {
            Files.writeString(file.resolveSibling(LOCK),
                    ProcessHandle.current().pid() + " " + System.currentTimeMillis());
        } catch (IOException e) { Log.warn("Could not write project lock: {}", e.toString()); }
    }

    /**
     * Removing the autosave too means a cleanly closed project never offers recovery.
     */
    public static void unlock(Path file) {
        try {
            Files.deleteIfExists(file.resolveSibling(LOCK));
            Files.deleteIfExists(file.resolveSibling(AUTOSAVE));
        } catch (IOException e) { Log.warn("Could not remove project lock: {}", e.toString()); }
    }

    /** Writes the autosave sibling file from an already-serialized snapshot. */
    public static void autosave(String snapshotJson, Path file) throws IOException {
        ProjectIO.writeAtomic(file.resolveSibling(AUTOSAVE), snapshotJson);
    }

    // ------------------------------------------------------------------ rename

    /**
     * Renames a project: moves its folder and rewrites the main file with the new name.
     * @return the new project file path
     */
    public Path rename(Path file, Project p, String newName) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        String name = safeName(newName);
        Path target = dir.resolveSibling(name);
        // If the cleaned name matches the current folder, nothing moves and the file is only
        // re-saved.
        if (!target.equals(dir)) {
            // Checked before any move, so an existing folder of that name is never touched.
            if (Files.exists(target)) throw new IOException("A project named \"" + name + "\" already exists");
            Files.move(dir, target);
            // Media inside the folder, such as an imported package's media/, moved with it.
            for (MediaItem m : p.media) {
                if (m.path != null && Path.of(m.path).startsWith(dir))
                    m.path = target.resolve(dir.relativize(Path.of(m.path))).toString();
            }
        }
        // Set only after a successful move, so a failed move leaves p unchanged.
        p.name = name;
        Path nf = target.resolve(MAIN);
        ProjectIO.save(p, nf);
        return nf;
    }

    // ------------------------------------------------------------------ duplicate

    /** Duplicates a project in memory (new id/name, same media) and saves it. */
    public Path duplicate(Project p, String newName) throws IOException {
        Project copy = ProjectIO.deepCopy(p);
        // The new id separates the copy from the source. Media paths still point at the same
        // files, and create() cleans the name and makes it unique.
        copy.id = UUID.randomUUID().toString();
        copy.name = newName;
        copy.created = System.currentTimeMillis();
        return create(copy);
    }

    // ------------------------------------------------------------------ packaging

    /**
     * Exports a self-contained package: project.mcut plus every media file copied
     * under {@code media/}, with media paths rewritten to the relative entries.
     * Import it later with {@link #unpack}.
     */
    public static Path pack(Project p, Path target) throws IOException {
        // Works on a deep copy, so the caller's project keeps its own media paths.
        Project copy = ProjectIO.deepCopy(p);
        Map<String, String> entries = new LinkedHashMap<>(); // entry name -> source file
        Set<String> used = new HashSet<>();
        for (MediaItem m : copy.media) {
            Path src = Path.of(m.path);
            // Media whose file is missing is left out of the zip and keeps its original path in
            // the packaged project.
            if (!Files.isRegularFile(src)) continue;
            String fn = src.getFileName().toString();
            String n = fn;
            int i = 2;
            // Names are compared in lower case, so names that differ only in case still get
            // distinct entries. "clip.mp4" then "Clip.mp4" gives "Clip_2.mp4". "clip" without an
            // extension gives "clip_2". ".x" gives ".x_2".
            while (!used.add(n.toLowerCase(Locale.ROOT))) {
                int dot = fn.lastIndexOf('.');
                n = dot > 0 ? fn.substring(0, dot) + "_" + (i++) + fn.substring(dot) : fn + "_" + (i++);
            }
            entries.put("media/" + n, src.toString());
            m.path = "media/" + n;
        }
        Files.createDirectories(target.toAbsolutePath().getParent());
        // Written to "<name>.part" and moved over the target only after the zip is closed, so an
        // existing package is replaced only by a complete one.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            // project.mcut is written first, then the media in media-list order.
            zip.putNextEntry(new ZipEntry(MAIN));
            zip.write(ProjectIO.toJson(copy).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (var e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                Files.copy(Path.of(e.getValue()), zip);
                zip.closeEntry();
            }
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** Imports a .mcutpkg into the library as a new, self-contained project. */
    public Path unpack(Path pkg) throws IOException {
        String base = pkg.getFileName().toString();
        // The extension match is case-sensitive, so "A.MCUTPKG" keeps its full name as the folder
        // name.
        if (base.endsWith(PACKAGE_EXT)) base = base.substring(0, base.length() - PACKAGE_EXT.length());
        Path dir = projectsDir().resolve(uniqueName(base));
        Files.createDirectories(dir);
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(pkg)))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // After normalizing, any entry that would land outside the new folder (such as
                // "../x") aborts the import with an IOException.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) throw new IOException("Unsafe path in package: " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // A repeated entry name overwrites the earlier file.
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // A failed import leaves no half-extracted project in the library.
            deleteRecursive(dir);
            throw e;
        }
        Path file = dir.resolve(MAIN);
        if (!Files.isRegularFile(file)) throw new IOException("Package contains no project");
        // The in-package media paths are relative ("media/x.mp4") and resolve next to the file.
        Project p = open(file);
        // The name follows the folder, which may carry a " 2" suffix from uniqueName.
        p.name = dir.getFileName().toString();
        ProjectIO.save(p, file);
        return file;
    }

    // ------------------------------------------------------------------ delete

    /** Deletes a project folder recursively (including autosave, lock and copied media). */
    public static void deleteRecursive(Path dir) throws IOException {
        // A missing folder is a no-op.
        if (!Files.exists(dir)) return;
        // Files go in visitFile and each directory in postVisitDirectory, after its contents are
        // gone. The first failed delete ends the walk with that IOException.
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // ------------------------------------------------------------------ relink

    /**
     * Relinks every missing media file by basename from a folder (one level deep).
     * @return the number of files relinked
     */
    public static int relinkFromFolder(Project p, Path folder) {
        // Only items whose file is missing are tried. The candidate is folder/basename with no
        // subfolder search, and each relinked item is set back to PENDING.
        int n = 0;
        for (MediaItem m : p.media) {
            if (m.exists()) continue;
            String fn;
            // This catch also covers a null path and a path with no file name, such as a root.
            try { fn = Path.of(m.path).getFileName().toString(); } catch (Exception e) { continue; }
            Path cand = folder.resolve(fn);
            if (Files.isRegularFile(cand)) {
                m.path = cand.toAbsolutePath().toString();
                m.status = MediaItem.Status.PENDING;
                n++;
            }
        }
        return n;
    }
}
