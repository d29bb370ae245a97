/*
 * Holds the state of one open project, namely the model, its file, undo history, selection,
 * clipboard, playhead and change listeners, and runs each user edit through it. Selection-driven
 * operations read the current selection, run a TimelineOps call inside edit(), then rebuild the
 * selection from the result. edit() and endEdit() prune selection ids whose clips no longer exist
 * and then call changed(), which bumps the revision and notifies listeners. Undo and redo swap in
 * a whole new Project object, so callers should re-read project() after them rather than keep the
 * old reference.
 */
package dev.zenrerex.core.timeline;

import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.Track;
import dev.zenrerex.core.time.Time;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * One open project: model, file, undo/redo, selection, clipboard and playhead.
 * <p>
 * Selection is order-preserving; the last selected clip is the primary selection. Selecting a
 * clip also selects its linked/grouped partners.
 */
public final class EditorSession {
    /**
     * Reassigned by replaceProject on undo/redo, so it is not final.
     */
    private Project project;
    private Path file;
    private final UndoStack undo = new UndoStack(200);

    // selection -- insertion-ordered ids
    private final LinkedHashSet<String> selection = new LinkedHashSet<>();
    /**
     * Stays null until the first copySelection with a non-empty selection.
     */
    private TimelineOps.ClipboardData clipboard;

    private long playhead;
    /**
     * Dirty state compares counters, not content: saved at revision 5, one edit gives 6 and an
     * undo gives 7, so the session still reports dirty.
     */
    private volatile long revision;
    private long savedRevision;

    private final List<Consumer<EditorSession>> listeners = new ArrayList<>();
    /**
     * Public flag with no use in this class.
     */
    public boolean snapping = true;

    public EditorSession(Project project, Path file) {
        this.project = project;
        this.file = file;
        this.playhead = project.playhead;
    }

    // =================================================================================
    // project, dirty tracking, listeners
    // =================================================================================

    public Project project() {
        return project;
    }

    public Path file() {
        return file;
    }

    public void setFile(Path f) {
        file = f;
    }

    public UndoStack undoStack() {
        return undo;
    }

    public long revision() {
        return revision;
    }

    public boolean dirty() {
        return revision != savedRevision;
    }

    public void markSaved() {
        savedRevision = revision;
    }

    public void addListener(Consumer<EditorSession> l) {
        listeners.add(l);
    }

    public void changed() {
        // Every edit path and every undo/redo ends here, so listeners fire once per committed
        // change.
        revision++;
        for (Consumer<EditorSession> l : listeners) l.accept(this);
    }

    // =================================================================================
    // playhead
    // =================================================================================

    public long playhead() {
        return playhead;
    }

    public void setPlayhead(long t) {
        // Clamped at zero and mirrored into the project so the position is stored with the model.
        this.playhead = Math.max(0, t);
        project.playhead = this.playhead;
    }

    public void stepFrames(int n) {
        long fd = Time.frameDuration(project.settings.fps);
        // Snaps to the nearest frame before stepping. At 30 fps a frame is 23,520,000 ticks; from
        // 30,000,000 the snap gives 23,520,000, and n = 2 lands on 70,560,000.
        setPlayhead(Time.snapToFrame(playhead, project.settings.fps) + n * fd);
    }

    // =================================================================================
    // selection
    // =================================================================================

    public Set<String> selectionIds() {
        return Collections.unmodifiableSet(selection);
    }

    /**
     * Ids whose clips have vanished are skipped, so the list can be shorter than the id set.
     */
    public List<Clip> selectedClips() {
        List<Clip> l = new ArrayList<>();
        for (String id : selection) {
            Clip c = project.clip(id);
            if (c != null) l.add(c);
        }
        return l;
    }

    public Clip primarySelection() {
        List<Clip> l = selectedClips();
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public void select(Clip c, boolean additive) {
        if (!additive) selection.clear();
        if (c == null) return;
        // selecting a clip selects its whole group/link set
        Set<Clip> withGroup = TimelineOps.expandLinked(project, List.of(c), true);
        for (Clip g : withGroup) selection.add(g.id);
        // Re-adding an existing element does not move it in a LinkedHashSet, so remove then add is
        // needed. With [a, b], select(a, true) yields [b, a], making a primary.
        selection.remove(c.id); // primary moves to insertion end
        selection.add(c.id);
    }

    public void toggle(Clip c) {
        if (selection.contains(c.id)) {
            // Deselecting one clip drops its whole linked/grouped set, mirroring how select adds
            // it.
            for (Clip g : TimelineOps.expandLinked(project, List.of(c), true)) selection.remove(g.id);
        } else select(c, true);
    }

    public void selectAll() {
        selection.clear();
        for (Clip c : project.allClips()) selection.add(c.id);
    }

    public void clearSelection() {
        selection.clear();
    }

    public boolean isSelected(Clip c) {
        return selection.contains(c.id);
    }

    private void pruneSelection() {
        selection.removeIf(id -> project.clip(id) == null);
    }

    // =================================================================================
    // undoable editing
    // =================================================================================

    /** Undoable edit around an arbitrary mutation. */
    public void edit(String label, Runnable r) {
        // The lambda goes to undo.record; callers that collect results inside it read them only
        // after edit returns.
        undo.record(project, label, r);
        pruneSelection();
        changed();
    }

    /** Begin an undoable-but-continuous edit (e.g. slider drag). Call {@link #endEdit()}. */
    public void beginEdit(String label) {
        // Repeated calls during a drag reuse the open pending edit, so one drag becomes one undo
        // step.
        if (!undo.pending()) undo.begin(project, label);
    }

    public void endEdit() {
        undo.commit(project);
        pruneSelection();
        changed();
    }

    public void undo() {
        Project p = undo.undo(project);
        if (p != null) replaceProject(p);
    }

    public void redo() {
        Project p = undo.redo(project);
        if (p != null) replaceProject(p);
    }

    private void replaceProject(Project p) {
        project = p;
        // The restored model carries its own playhead, so the session's current one is copied over
        // it to keep the view in place.
        project.playhead = playhead;
        pruneSelection();
        changed();
    }

    // =================================================================================
    // edit operations (selection-driven)
    // =================================================================================

    public void split() {
        List<Clip> targets = selectedClips();
        if (targets.isEmpty()) {
            // with nothing selected, split every unlocked clip under the playhead
            for (Track t : project.tracks) {
                Clip c = t.clipAt(playhead);
                // The lock check applies only on this path; clips from an explicit selection are
                // split whatever their track.
                if (c != null && !t.locked) targets.add(c);
            }
        } else targets.removeIf(c -> !c.contains(playhead));
        if (targets.isEmpty()) return;
        edit("Split", () -> TimelineOps.splitLinked(project, targets, playhead));
    }

    public void deleteSelection(boolean ripple) {
        List<Clip> sel = selectedClips();
        if (sel.isEmpty()) return;
        edit(ripple ? "Ripple delete" : "Delete", () -> {
            if (ripple) TimelineOps.rippleDelete(project, sel);
            else TimelineOps.delete(project, sel);
        });
        // Cleared after the edit, since the deleted ids would otherwise be pruned anyway.
        selection.clear();
    }

    public void duplicateSelection() {
        List<Clip> sel = selectedClips();
        if (sel.isEmpty()) return;
        List<Clip> created = new ArrayList<>();
        edit("Duplicate", () -> created.addAll(TimelineOps.duplicate(project, sel)));
        selection.clear();
        for (Clip c : created) selection.add(c.id);
    }

    public void copySelection() {
        List<Clip> sel = selectedClips();
        if (!sel.isEmpty()) clipboard = TimelineOps.copy(project, sel);
    }

    public void cutSelection() {
        copySelection();
        // With an empty selection both steps do nothing, leaving the previous clipboard intact.
        deleteSelection(false);
    }

    public boolean hasClipboard() {
        return clipboard != null && !clipboard.clips.isEmpty();
    }

    public void paste() {
        if (!hasClipboard()) return;
        List<Clip> created = new ArrayList<>();
        // Pasted clips land at the playhead and become the new selection.
        edit("Paste", () -> created.addAll(TimelineOps.paste(project, clipboard, playhead)));
        selection.clear();
        for (Clip c : created) selection.add(c.id);
    }

    public void groupSelection() {
        List<Clip> sel = selectedClips();
        if (sel.size() < 2) return;
        edit("Group", () -> TimelineOps.group(sel));
    }

    public void ungroupSelection() {
        List<Clip> sel = selectedClips();
        if (sel.isEmpty()) return;
        edit("Ungroup", () -> TimelineOps.ungroup(sel));
    }

    public void linkSelection() {
        List<Clip> sel = selectedClips();
        if (sel.size() < 2) return;
        edit("Link", () -> TimelineOps.link(sel));
    }

    public void unlinkSelection() {
        List<Clip> sel = selectedClips();
        if (sel.isEmpty()) return;
        edit("Unlink", () -> TimelineOps.unlink(sel));
    }

    public Clip addMedia(MediaItem m, Track preferred, long start) {
        // One-element array so the lambda can hand back the placed clip. If it is null, select
        // clears the selection and returns.
        Clip[] out = new Clip[1];
        edit("Add " + m.name, () -> out[0] = TimelineOps.placeMedia(project, m, preferred, start));
        select(out[0], false);
        return out[0];
    }

    public Clip addGenerated(ClipType type, Track preferred, long start, long duration) {
        Clip[] out = new Clip[1];
        edit("Add " + type.name().toLowerCase(Locale.ROOT), () -> out[0] =
                TimelineOps.placeGenerated(project, type, preferred, start, duration));
        select(out[0], false);
        return out[0];
    }

    public void freezeFrame(long dur) {
        Clip c = primarySelection();
        // With no selection, the loop keeps overwriting c, so the last visual track with a sourced
        // clip under the playhead wins.
        if (c == null) for (Track t : project.visualTracks()) {
            Clip x = t.clipAt(playhead);
            if (x != null && x.type.hasSource()) c = x;
        }
        if (c == null) return;
        // Effectively final copy needed for capture by the lambda.
        Clip fc = c;
        edit("Freeze frame", () -> TimelineOps.freezeFrame(project, fc, playhead, dur));
    }

    public void setMarker() {
        edit("Add marker", () -> {
            Project.Marker m = new Project.Marker();
            m.time = playhead;
            // Numbered from the current count, then the list is re-sorted by time.
            m.label = "Marker " + (project.markers.size() + 1);
            project.markers.add(m);
            project.markers.sort(Comparator.comparingLong(x -> x.time));
        });
    }

    public void setInPoint() {
        edit("Set in", () -> project.inPoint = playhead);
    }

    public void setOutPoint() {
        edit("Set out", () -> project.outPoint = playhead);
    }

    public void clearInOut() {
        edit("Clear in/out", () -> {
            // -1 marks an unset point; Snapper ignores negative in/out values.
            project.inPoint = -1;
            project.outPoint = -1;
        });
    }
}
