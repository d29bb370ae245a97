package dev.zenrerex.core.timeline;

import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.ProjectIO;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Snapshot-based undo/redo.  Every mutating action captures a string
 * snapshot of the project via ProjectIO.  Drags coalesce: begin() at
 * pointer-down, commit() at pointer-up — only one history entry per drag.
 */
public final class UndoStack {

    /**
     * state is a ProjectIO snapshot string. Comparing these strings detects edits that changed
     * nothing.
     */
    private record Entry(String label, String state) {}

    private final Deque<Entry> undo = new ArrayDeque<>();
    private final Deque<Entry> redo = new ArrayDeque<>();
    private final int limit;
    private String pendingLabel;
    private String pendingState;

    /**
     * limit caps the undo entries, and the oldest are dropped first. Redo has no cap.
     */
    public UndoStack(int limit) { this.limit = limit; }

    /** Capture state before a drag or compound action. */
    public void begin(Project p, String label) {
        pendingLabel = label;
        // A second begin before commit replaces the pending snapshot.
        pendingState = ProjectIO.snapshot(p);
    }

    public boolean pending() { return pendingState != null; }

    /**
     * Commit the pending snapshot as a history entry (if it differs from
     * the current state) and clear redo stack.
     */
    public void commit(Project p) {
        if (pendingState == null) return;
        String now = ProjectIO.snapshot(p);
        // An unchanged project adds no entry, so a click without a drag leaves no history.
        if (!now.equals(pendingState)) {
            push(new Entry(pendingLabel, pendingState));
        }
        pendingState = null; pendingLabel = null;
    }

    /** Discard pending snapshot without committing. */
    public void cancel() { pendingState = null; pendingLabel = null; }

    /** Convenience: do a single atomic action. */
    public void record(Project p, String label, Runnable edit) {
        begin(p, label);
        // Commits even if edit throws, so partial changes can still be undone.
        try { edit.run(); } finally { commit(p); }
    }

    private void push(Entry e) {
        undo.push(e);
        while (undo.size() > limit) undo.removeLast();
        // Any new entry makes the redo history unreachable.
        redo.clear();
    }

    public boolean canUndo() { return !undo.isEmpty(); }
    public boolean canRedo() { return !redo.isEmpty(); }
    public String undoLabel() { return undo.isEmpty() ? null : undo.peek().label; }
    public String redoLabel() { return redo.isEmpty() ? null : redo.peek().label; }

    /**
     * Undo the last action.  `current` is used to push the redo entry and
     * to preserve non-restored fields (media status and error).
     * Media availability is never restored from a snapshot — items keep
     * their current status.
     */
    public Project undo(Project current) {
        if (undo.isEmpty()) return null;
        Entry e = undo.pop();
        // The redo entry holds the pre-undo state and keeps the same label.
        redo.push(new Entry(e.label, ProjectIO.snapshot(current)));
        // Returns a new Project that the caller must adopt in place of current.
        return restoreKeepingMedia(e.state, current);
    }

    public Project redo(Project current) {
        if (redo.isEmpty()) return null;
        Entry e = redo.pop();
        undo.push(new Entry(e.label, ProjectIO.snapshot(current)));
        return restoreKeepingMedia(e.state, current);
    }

    private static Project restoreKeepingMedia(String state, Project current) {
        Project p = ProjectIO.restore(state);
        // Transient media status is not part of history.
        for (MediaItem m : p.media) {
            MediaItem old = current.media(m.id);
            // Media absent from current keeps the snapshot's status.
            if (old != null) { m.status = old.status; m.error = old.error; }
        }
        return p;
    }

    public void clear() { undo.clear(); redo.clear(); cancel(); }
}
