package dev.zenrerex.mc.editor;

import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.ProjectIO;
import dev.zenrerex.core.project.ProjectStore;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.media.MediaManager;
import dev.zenrerex.mc.ui.Toasts;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Future;

import net.minecraft.class_310;

/**
 * Owns the open project session, playback, preview, autosave and save scheduling.
 * A single shared instance is created lazily.
 */
public final class EditorState {
    /**
     * get() creates the instance on first use without locking. peek() never creates it and returns
     * null until then.
     */
    private static EditorState instance;
    private final ZenreRex mc = ZenreRex.get();

    private EditorSession session;
    private final Playback playback;
    private final PreviewRenderer preview;

    private long lastAutosave = System.currentTimeMillis();
    private long autosavedRevision = -1;
    private volatile boolean saving;
    private Future<?> lastSave;

    private EditorState() {
        playback = new Playback(this);
        preview = new PreviewRenderer(this);
    }

    public static EditorState get() {
        if (instance == null) instance = new EditorState();
        return instance;
    }

    public static EditorState peek() { return instance; }

    public EditorSession session() { return session; }
    public Playback playback() { return playback; }
    public PreviewRenderer preview() { return preview; }
    public boolean saving() { return saving; }

    /**
     * Saves a dirty previous session and releases the old file's lock (kept if that save failed)
     * before taking the new one. It also stops playback of the previous session. The current
     * revision counts as already autosaved, so opening a project does not trigger an autosave at
     * once.
     */
    private void attach(EditorSession s) {
        saveAndUnlock();
        playback.stop();
        session = s;
        s.addListener(x -> preview.invalidate());
        if (s.file() != null) {
            ProjectStore.lock(s.file());
            mc.config.addRecent(s.file());
        }
        MediaManager.verify(s.project());
        MediaManager.logMissing(s.project());
        autosavedRevision = s.revision();
        preview.invalidate();
    }

    public void newProject(String name, int width, int height, int fps) throws IOException {
        Project p = Project.createDefault(name);
        p.settings.width = width;
        p.settings.height = height;
        p.settings.fps = fps;
        Path file = mc.store.create(p);
        attach(new EditorSession(p, file));
    }

    public void open(Path file) throws IOException {
        Project p = ProjectStore.open(file);
        attach(new EditorSession(p, file));
        Toasts.show("Project opened", p.name);
    }

    public void openRecovered(Path file) throws IOException {
        Project p = ProjectStore.openRecovery(file);
        EditorSession s = new EditorSession(p, file);
        attach(s);
        s.changed();                                    // recovered work is unsaved
        Toasts.show("Recovered unsaved changes", p.name);
    }

    public void save() {
        EditorSession s = session;
        if (s == null || s.file() == null) return;
        // The copy is taken on the calling thread, so the background write sees a fixed state
        // while edits go on. rev records which revision that copy holds.
        Project snap = ProjectIO.deepCopy(s.project());
        long rev = s.revision();
        saving = true;
        lastSave = mc.io().submit(() -> {
            try {
                ProjectIO.save(snap, s.file());
                class_310.method_1551().execute(() -> {
                    // Runs on the client thread. The session is only marked saved if no edit
                    // happened during the write; otherwise it stays dirty.
                    if (s.revision() == rev) s.markSaved();
                    saving = false;
                });
            } catch (Exception e) {
                Log.error("Save failed", e);
                // saving is volatile because this failure path clears it on the IO thread, while
                // success clears it on the client thread.
                saving = false;
                Toasts.error("Save failed", e.getMessage());
            }
        });
    }

    /**
     * Synchronous save for close/quit paths; false if it failed. A background save that has not
     * started is dropped, and one still writing an older copy is waited for, so that copy can't
     * land last. On failure the edits go to the autosave, which the next start offers to recover
     * while the lock stays.
     */
    public boolean saveNow() {
        EditorSession s = session;
        if (s == null || s.file() == null) return true;
        try {
            if (lastSave != null && lastSave.cancel(false)) saving = false;
            else if (lastSave != null) lastSave.get();
            lastSave = null;
            ProjectIO.save(s.project(), s.file());
            s.markSaved();
            return true;
        } catch (Exception e) {
            Log.error("Save failed", e);
            Toasts.error("Save failed", e.getMessage());
            try { ProjectStore.autosave(ProjectIO.toJson(s.project()), s.file()); }
            catch (Exception ae) { Log.warn("Autosave failed: {}", ae.toString()); }
            return false;
        }
    }

    public void rename(String name) throws IOException {
        EditorSession s = session;
        if (s == null) return;
        Path nf = mc.store.rename(s.file(), s.project(), name);
        // If the store rename throws, the session keeps its old file and lock.
        ProjectStore.unlock(s.file());
        s.setFile(nf);
        ProjectStore.lock(nf);
        mc.config.addRecent(nf);
        s.markSaved();
    }

    public Path duplicate(String name) throws IOException {
        EditorSession s = session;
        if (s == null) return null;
        return mc.store.duplicate(s.project(), name);
    }

    public void tick() {
        EditorSession s = session;
        if (s == null) return;
        // The interval never drops below 10 seconds; a configured 3 still waits 10000 ms.
        int secs = Math.max(10, mc.config.autosaveSeconds);
        if (s.dirty() && s.revision() != autosavedRevision
                && System.currentTimeMillis() - lastAutosave > secs * 1000L
                && s.file() != null) {
            lastAutosave = System.currentTimeMillis();
            // Recorded before the write runs, so a failed autosave is not retried until the
            // revision changes again.
            autosavedRevision = s.revision();
            // Serialize on the main thread (consistent object) then write async.
            String json = ProjectIO.toJson(s.project());
            Path f = s.file();
            mc.io().submit(() -> {
                try { ProjectStore.autosave(json, f); } catch (Exception e) { Log.warn("Autosave failed: {}", e.toString()); }
            });
        }
    }

    public void closeProject() {
        if (session == null) return;
        playback.stop();
        // Saves synchronously before the lock is released and the session is dropped.
        saveAndUnlock();
        session = null;
        preview.invalidate();
    }

    public static void shutdown() {
        if (instance == null) return;
        instance.playback.stop();
        instance.saveAndUnlock();
        instance.playback.close();
        instance.preview.close();
    }

    /**
     * Saves the open session if it has unsaved edits, then releases its file's lock; a failed
     * save keeps the lock, so its edits are offered for recovery.
     */
    private void saveAndUnlock() {
        if (session != null && session.file() != null && (!session.dirty() || saveNow()))
            ProjectStore.unlock(session.file());
    }
}
