/*
 * Start screen with an action column on the left and a scrollable list of saved projects on the
 * right. The project list is read from the store once, when the dialog is built. Every open path
 * ends in the session's open call, either through openProject or through the recovery choice. The
 * dialog cannot be dismissed until a session exists.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.core.project.ProjectStore;
import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.editor.Panels;
import dev.zenrerex.mc.ui.FilePicker;
import dev.zenrerex.mc.ui.Icons;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Toasts;
import dev.zenrerex.mc.ui.Ui;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** First screen: create, or open, a project. */
public final class WelcomeDialog extends Dialog {

    /**
     * Snapshot from the store at construction; it is not refreshed while the dialog stays open.
     */
    private List<ProjectStore.Entry> entries;
    /**
     * Vertical scroll offset in pixels, handed to Panels.scroll and replaced by its result each
     * frame.
     */
    private int scroll;

    public WelcomeDialog(EditorScreen ed) {
        super(ed, "Welcome to ZenreRex", 420, 290);
        entries = ed.mc.store.list();
    }

    @Override
    protected boolean dismissable() {
        return editor.session() != null; // the very first run must create or open one
    }

    @Override
    protected void body(Ui ui, int x, int y, int w, int h) {
        // Width of the left action column.
        int lw = 130;
        // Left column: actions
        ui.text("Create", x, y, Theme.TEXT_DIM);
        if (ui.button("wel:new", x, y + 12, lw, 18, "New project", Icons.PLUS, Ui.Style.PRIMARY, "Start a new edit", true)) {
            editor.openDialog(new NewProjectDialog(editor));
        }
        if (ui.button("wel:open", x, y + 34, lw, 16, "Open file…", Icons.FOLDER, Ui.Style.NORMAL, "Open a .mcut project file", true)) {
            FilePicker.open("Open project", editor.mc.store.projectsDir(),
                    new String[] {"*.mcut"}, "ZenreRex project", false, files -> {
                        // Only the first chosen file is opened; an empty list does nothing.
                        if (!files.isEmpty()) openProject(files.get(0));
                    });
        }
        if (ui.button("wel:pkg", x, y + 54, lw, 16, "Open package…", Icons.EXPORT, Ui.Style.NORMAL, "Unpack a project shared with its media", true)) {
            FilePicker.open("Open package", editor.mc.exportsDir,
                    new String[] {"*.mcutpkg"}, "ZenreRex package", false, files -> {
                        if (files.isEmpty()) return;
                        try {
                            // Unpack failures are caught here; failures while opening the unpacked
                            // project are reported by openProject.
                            openProject(editor.mc.store.unpack(files.get(0)));
                        } catch (Exception e) {
                            Toasts.error("Could not open package", e.getMessage());
                        }
                    });
        }
        if (ui.button("wel:settings", x, y + 74, lw, 16, "Settings", Icons.GEAR, Ui.Style.NORMAL, "FFmpeg location, shortcuts, interface", true)) {
            editor.openDialog(new SettingsDialog(editor));
        }
        // Read once so the label, style and click action agree within this frame.
        boolean rec = editor.mc.recorder().recording();
        if (ui.button("wel:rec", x, y + 94, lw, 16, rec ? "Stop recording" : "Record…", Icons.RECORD,
                rec ? Ui.Style.DANGER : Ui.Style.NORMAL, "Capture gameplay before editing", true)) {
            if (rec) editor.mc.recorder().stop();
            else editor.openDialog(new RecordDialog(editor));
        }
        // Quick reference
        int sy = y + 120;
        ui.text("FFmpeg", x, sy, Theme.TEXT_DIM);
        if (editor.mc.hasFFmpeg()) {
            // Trimmed to the column width so a long version string stays inside the column.
            ui.text(ui.ellipsize("found " + editor.mc.ffmpeg().version, lw), x, sy + 11, Theme.ACCENT);
        } else {
            ui.text("not found", x, sy + 11, Theme.DANGER);
            ui.text("Install it from ffmpeg.org", x, sy + 22, Theme.TEXT_FAINT);
            ui.text("and set it in Settings.", x, sy + 32, Theme.TEXT_FAINT);
        }
        ui.text("Shortcut: M opens ZenreRex,", x, y + h - 30, Theme.TEXT_FAINT);
        ui.text("F7 starts/stops recording.", x, y + h - 20, Theme.TEXT_FAINT);

        // Right column: recent projects
        int rx = x + lw + 12, rw = w - lw - 12;
        ui.text("Recent projects", rx, y, Theme.TEXT_DIM);
        int ly = y + 12, lh = h - 12;
        ui.round(rx, ly, rw, lh, 4, Theme.PANEL_2);
        final int rowH = 24;
        // Content height is 26 px per row plus 4 px padding, e.g. 5 projects give 134 px.
        scroll = Panels.scroll(ui, rx, ly, rw, lh, scroll, entries.size() * (rowH + 2) + 4);
        ui.pushClip(rx, ly, rw, lh);
        if (entries.isEmpty()) {
            ui.textCentered("No projects yet - create one!", rx + rw / 2, ly + lh / 2 - 4, Theme.TEXT_FAINT);
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = 0; i < entries.size(); i++) {
            ProjectStore.Entry e = entries.get(i);
            // Rows are 26 px apart starting 2 px inside the box, shifted up by the scroll offset.
            int ey = ly + 2 - scroll + i * (rowH + 2);
            // Rows wholly above or below the visible box are not drawn and cannot be clicked.
            if (ey + rowH < ly || ey > ly + lh) continue;
            boolean hov = ui.hover(rx + 2, ey, rw - 8, rowH);
            ui.round(rx + 2, ey, rw - 8, rowH, 3, hov ? Theme.PANEL_3 : Theme.PANEL);
            ui.icon(Icons.FILM, rx + 7, ey + 7, Theme.ACCENT);
            ui.text(ui.ellipsize(e.name(), rw - 40), rx + 20, ey + 4, Theme.TEXT);
            String sub = fmt.format(new Date(e.modified()));
            // Recovery is offered only when the entry is marked as crashed and a recovery file
            // exists for it.
            boolean recov = e.crashed() && ProjectStore.hasRecovery(e.file());
            if (recov) sub += "   unsaved changes recovered";
            ui.text(ui.ellipsize(sub, rw - 40), rx + 20, ey + 14, recov ? Theme.GOLD : Theme.TEXT_FAINT);
            if (ui.clicked("wel:p" + i, rx + 2, ey, rw - 8, rowH)) {
                if (recov) {
                    editor.openDialog(new ChoiceDialog(editor, "Recover project",
                            "ZenreRex closed unexpectedly while \"" + e.name()
                                    + "\" was open.\nAn autosave newer than the last save exists.",
                            "Recover autosave", () -> {
                        try {
                            // The autosave is opened through openRecovered; if it throws,
                            // closeWelcome is skipped and a toast shows the error.
                            editor.state.openRecovered(e.file());
                            editor.closeWelcome();
                        } catch (Exception ex) {
                            Toasts.error("Recovery failed", ex.getMessage());
                        }
                    }, "Open last save", () -> openProject(e.file())));
                } else {
                    openProject(e.file());
                }
            }
        }
        ui.popClip();
    }

    /**
     * close and closeWelcome run only when open did not throw; otherwise the dialog stays up and
     * the error is shown as a toast.
     */
    private void openProject(Path file) {
        try {
            editor.state.open(file);
            close();
            editor.closeWelcome();
        } catch (Exception e) {
            Toasts.error("Could not open project", e.getMessage());
        }
    }
}
