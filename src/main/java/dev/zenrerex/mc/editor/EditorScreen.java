/*
 * Draws the whole video editor each frame: it updates playback, the preview and the editor state,
 * then draws the menu bar, the panel layout, the status bar and the topmost dialog through the
 * shared Ui object. The panels receive this screen and reach the session through EditorState. The
 * layout takes panel sizes and visibility from ZenreRexConfig, and draggable splitters write new
 * sizes back and save them on release. Menus are built at the moment they open, as Ui.MenuItem
 * lists whose lambdas call EditorSession operations; handleShortcuts maps keys onto the same
 * actions. Input callbacks only forward events to ui, whose state the draw pass reads back through
 * ui.keys(), ui.down and ui.released.
 */
package dev.zenrerex.mc.editor;

import dev.zenrerex.core.media.MediaProbe;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.ProjectIO;
import dev.zenrerex.core.project.ProjectStore;
import dev.zenrerex.core.project.TextStyle;
import dev.zenrerex.core.project.Track;
import dev.zenrerex.core.project.TrackKind;
import dev.zenrerex.core.text.Srt;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.core.timeline.TimelineOps;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.ZenreRexConfig;
import dev.zenrerex.mc.editor.dialogs.EffectsDialog;
import dev.zenrerex.mc.editor.dialogs.ExportDialog;
import dev.zenrerex.mc.editor.dialogs.InputDialog;
import dev.zenrerex.mc.editor.dialogs.NewProjectDialog;
import dev.zenrerex.mc.editor.dialogs.RecordDialog;
import dev.zenrerex.mc.editor.dialogs.SettingsDialog;
import dev.zenrerex.mc.editor.dialogs.TitlePresetsDialog;
import dev.zenrerex.mc.editor.dialogs.WelcomeDialog;
import dev.zenrerex.mc.media.McFrameSources;
import dev.zenrerex.mc.media.MediaManager;
import dev.zenrerex.mc.ui.FilePicker;
import dev.zenrerex.mc.ui.Icons;
import dev.zenrerex.mc.ui.Sounds;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Toasts;
import dev.zenrerex.mc.ui.Ui;
import org.lwjgl.glfw.GLFW;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The editor. Immediate-mode: every panel is drawn from scratch each frame.
 *
 * <p>Layout: media panel and inspector on either side of the preview, with the transport bar and a
 * full-width timeline below. Every divider between them is draggable and the sizes persist.
 *
 * <p>The menu bar and the keyboard shortcuts both dispatch to the actions on this screen.
 */
public final class EditorScreen extends class_437 {

    /**
     * Shared mod instance, used here for the config, recorder, render service, FFmpeg status, the
     * IO executor and the exports folder.
     */
    public final ZenreRex mc = ZenreRex.get();
    public final class_310 game = class_310.method_1551();
    /**
     * Holds the open session, playback and preview; a null session means no project is open, and
     * draw and input code checks for that before touching the project.
     */
    public final EditorState state = EditorState.get();

    /**
     * One immediate-mode Ui shared by the screen, every panel and the topmost dialog. Widget ids
     * such as "split:media" or "menubar:File" must stay unique across all of them.
     */
    public final Ui ui = new Ui();

    /**
     * Each panel gets this screen so it can reach ui, state and the actions below. They are
     * created once and drawn again every frame with fresh bounds.
     */
    public final MediaPanel media = new MediaPanel(this);
    public final PreviewPanel preview = new PreviewPanel(this);
    public final InspectorPanel inspector = new InspectorPanel(this);
    public final TimelinePanel timeline = new TimelinePanel(this);
    public final TransportBar transport = new TransportBar(this);

    /**
     * Stack of open dialogs, newest last. Only the last one is drawn, and it is the one Escape
     * acts on.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    /**
     * Id of the splitter being dragged, or null. Config sizes change on every frame of a drag, but
     * the config is saved only once, on release of the splitter named here.
     */
    private String dragSplit;

    /**
     * Kept on the screen rather than in the config, so it is not saved by the View menu toggle,
     * the window button or the "fullscreen" shortcut.
     */
    public boolean previewMaximised;

    /**
     * Fixed heights of the menu bar, status bar and transport bar in ui units; layout subtracts
     * them before sharing the rest between panels.
     */
    public static final int MENU_H = 16;
    public static final int STATUS_H = 12;
    public static final int TRANSPORT_H = 22;

    public EditorScreen() {
        super(class_2561.method_43470("ZenreRex"));
    }

    public EditorSession session() {
        return state.session();
    }

    public Project project() {
        EditorSession s = state.session();
        return s == null ? null : s.project();
    }

    @Override
    protected void method_25426() {
        // The empty-dialogs check keeps a second call from stacking another welcome dialog on one
        // that is already open.
        if (state.session() == null && dialogs.isEmpty()) {
            openDialog(new WelcomeDialog(this));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * The new dialog goes on top of the stack and is drawn from the next frame on. ui.blur() is
     * called so the old focus does not carry over, and handleShortcuts stays idle while any dialog
     * is listed.
     */
    public void openDialog(Dialog d) {
        dialogs.add(d);
        ui.blur();
    }

    /**
     * Uses isInstance, so a subclass of the given type also counts as a match.
     */
    public boolean hasDialog(Class<? extends Dialog> type) {
        for (Dialog d : dialogs) {
            if (type.isInstance(d)) {
                return true;
            }
        }
        return false;
    }

    /** Closes the welcome and new-project dialogs (called after opening a project). */
    public void closeWelcome() {
        // Removes every welcome and new-project dialog wherever it sits in the stack, not just the
        // top one.
        dialogs.removeIf(d -> d instanceof WelcomeDialog || d instanceof NewProjectDialog);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Update before drawing so the frame shown matches this tick's playhead.
        state.playback().update();
        state.preview().update(state.playback().playing());
        state.tick();

        // W and H are read from ui after ui.begin, which is given mc.config.uiScale, so every
        // layout number below is in those scaled units.
        ui.begin(ctx, mouseX, mouseY, mc.config.uiScale);
        int W = ui.width;
        int H = ui.height;
        ui.rect(0, 0, W, H, Theme.BG);

        boolean hasSession = state.session() != null;

        drawMenuBar(W);

        int top = MENU_H;
        int bottom = H - STATUS_H;

        if (hasSession) {
            // Maximised mode keeps only the preview and the transport bar: the preview gets all
            // the height between the menu and the status bar except TRANSPORT_H, and the transport
            // sits directly above the status bar.
            if (previewMaximised) {
                preview.render(ui, 0, top, W, (bottom - top) - TRANSPORT_H);
                transport.render(ui, 0, bottom - TRANSPORT_H, W, TRANSPORT_H);
            } else {
                layout(W, top, bottom);
            }
            // Shortcuts run after the panels are drawn and only while a session exists; without
            // one, the screen shows just a centred "No project open" line.
            handleShortcuts();
        } else {
            ui.textCentered("No project open", W / 2, H / 2 - 4, Theme.TEXT_DIM);
        }

        drawStatusBar(W, H);

        // Dialogs last, so they cover everything.
        dialogs.removeIf(d -> d.closed);
        // Closed dialogs are removed first, so a dialog that closed during the last frame is not
        // drawn again. Only the last one is drawn, inside an overlay covering the whole screen;
        // any dialogs under it stay hidden until it closes.
        if (!dialogs.isEmpty()) {
            Dialog d = dialogs.get(dialogs.size() - 1);
            ui.overlay(new Ui.Rect(0, 0, W, H), () -> d.draw(ui));
        }

        ui.end();

        // Without a project and with no dialog open, bring the welcome dialog back.
        if (state.session() == null && dialogs.isEmpty()) {
            // Runs after ui.end, so closing the last project or dismissing the last dialog brings
            // the welcome dialog back for the next frame.
            openDialog(new WelcomeDialog(this));
        }
    }

    // --- Layout ---------------------------------------------------------------------------

    private void layout(int W, int top, int bottom) {
        ZenreRexConfig cfg = mc.config;

        // Timeline height is a fraction of the space between menu and status bar, at least 80 and
        // leaving at least 120 above. Example: 400 units available and timelineHeight 0.3 give
        // 120, within [80, 280], so 120 is kept.
        int timelineH = cfg.showTimeline
            ? clamp((int) ((bottom - top) * cfg.timelineHeight), 80, (bottom - top) - 120)
            : 0;
        // The preview row ends where the transport bar begins, and the transport bar sits directly
        // above the timeline.
        int upperBottom = (bottom - timelineH) - TRANSPORT_H;

        // Side widths are fractions of W kept between a floor and half the width minus 60.
        // Example: W = 800 and mediaWidth 0.2 give 160, inside [110, 340]. A hidden panel takes
        // width 0, so the preview widens to fill its place.
        int leftW = cfg.showMedia ? clamp((int) (W * cfg.mediaWidth), 110, W / 2 - 60) : 0;
        int rightW = cfg.showInspector ? clamp((int) (W * cfg.inspectorWidth), 130, W / 2 - 60) : 0;

        boolean swap = cfg.swapSides;
        // swapSides mirrors the layout: media moves to the right edge, the inspector to the left
        // edge, and the preview starts after whichever panel is now on the left.
        int mediaX = swap ? W - leftW : 0;
        int inspX = swap ? 0 : W - rightW;
        int prevX = swap ? rightW : leftW;
        // prevW is the same in both orders because both side widths are always subtracted.
        int prevW = W - leftW - rightW;

        int upperH = upperBottom - top;

        // Panels.
        if (cfg.showMedia) media.render(ui, mediaX, top, leftW, upperH);
        preview.render(ui, prevX, top, prevW, upperH);
        if (cfg.showInspector) inspector.render(ui, inspX, top, rightW, upperH);
        transport.render(ui, 0, upperBottom, W, TRANSPORT_H);
        if (cfg.showTimeline) timeline.render(ui, 0, upperBottom + TRANSPORT_H, W, timelineH);

        // Splitters last, over the panels' edges.
        if (cfg.showMedia) {
            int sx = swap ? mediaX - 2 : leftW - 2;
            // The 4-unit grab strip straddles the media panel's inner edge. Unswapped, mouse x =
            // 200 at W = 800 sets mediaWidth 0.25; swapped, the panel lies right of the mouse, so
            // x = 600 sets (800 - 600) / 800 = 0.25.
            splitter("split:media", sx, top, 4, upperH, true, v ->
                cfg.mediaWidth = swap ? (double) (W - v) / W : (double) v / W);
        }
        if (cfg.showInspector) {
            int sx = swap ? rightW - 2 : (W - rightW) - 2;
            // Mirrors the media splitter: unswapped the inspector lies right of the mouse, so its
            // width is W - v; swapped it lies left, so the width is v itself.
            splitter("split:insp", sx, top, 4, upperH, true, v ->
                cfg.inspectorWidth = swap ? (double) v / W : (double) (W - v) / W);
        }
        if (cfg.showTimeline) {
            // Dragging to y = v puts the transport bar at v, so the timeline gets the rest minus
            // TRANSPORT_H. Example: bottom 588, top 16, v 400 gives (588 - 400 - 22) / 572, about
            // 0.29.
            splitter("split:tl", 0, upperBottom - 2, W, 4, false, v ->
                cfg.timelineHeight = (double) ((bottom - v) - TRANSPORT_H) / (bottom - top));
        }
    }

    private void splitter(String id, int x, int y, int w, int h, boolean vertical,
                          IntConsumer apply) {
        // Registers hover and a press on mouse button 0 for this strip each frame; after that,
        // ui.isActive(id) tells whether this splitter holds the drag.
        boolean hov = ui.hover(x, y, w, h);
        ui.press(id, x, y, w, h, 0);
        if (hov || ui.isActive(id)) {
            // The highlight is a 2-unit line one unit inside the 4-unit hit strip, so it looks
            // centred on the panel edge. It is brighter while dragging than while merely hovered.
            ui.rect(vertical ? x + 1 : x, vertical ? y : y + 1,
                vertical ? 2 : w, vertical ? h : 2,
                Theme.alpha(Theme.ACCENT, ui.isActive(id) ? 0.9 : 0.5));
            ui.setHovered(id, "Drag to resize");
        }
        // While held, the raw mouse coordinate is applied every frame (x for vertical splitters, y
        // for horizontal ones); layout clamps the stored fraction again on the next frame.
        if (ui.isActive(id) && ui.down(0)) {
            apply.accept(vertical ? ui.mx : ui.my);
            dragSplit = id;
        }
        // Saves the config only when the button is released on the splitter that started the drag,
        // then clears dragSplit so the next drag saves again.
        if (dragSplit != null && dragSplit.equals(id) && ui.released(0)) {
            mc.config.save();
            dragSplit = null;
        }
    }

    private static int clamp(int v, int lo, int hi) {
        // The upper bound is lifted to at least lo, so lo wins when the range is inverted on a
        // small screen. Example: clamp(500, 80, 40) gives max(80, min(80, 500)) = 80.
        return Math.max(lo, Math.min(Math.max(lo, hi), v));
    }

    // --- Menu bar ---------------------------------------------------------------------------

    private final Map<String, Integer> menuX = new HashMap<>();

    /**
     * Drawn every frame, even with no session; menu() records each title's x in menuX here, and
     * openMenuAt reads it later to place the dropdown.
     */
    private void drawMenuBar(int W) {
        ui.rect(0, 0, W, MENU_H, Theme.HEADER);
        ui.blockTexture(0, 0, W, MENU_H, 0x0AFFFFFF);
        ui.rect(0, MENU_H - 1, W, 1, Theme.BORDER);

        // Brand mark: a tiny film glyph plus the name.
        int mx = 5;
        ui.rect(mx, 4, 8, 3, Theme.ACCENT);
        ui.rect(mx, 7, 8, 5, 0xFF8B5A2B);
        ui.rect(mx + 1, 8, 2, 1, 0xFF6E4520); // sprocket holes
        ui.rect(mx + 5, 10, 2, 1, 0xFF6E4520);
        ui.textShadow("ZENREREX", mx + 12, 4, Theme.ACCENT);

        // Menu titles start 10 units after the brand text. Each menu() call returns the x where
        // the next title begins.
        int x = mx + 12 + ui.textWidth("ZENREREX") + 10;
        x = menu("File", x, this::fileMenu);
        x = menu("Edit", x, this::editMenu);
        x = menu("View", x, this::viewMenu);
        x = menu("Clip", x, this::clipMenu);
        x = menu("Effects", x, this::effectsMenu);

        EditorSession s = session();
        // Export and Record are drawn only with a session. Record turns into a Stop button while
        // the recorder runs, and pressing it then stops the recording instead of opening
        // RecordDialog.
        if (s != null) {
            // Export and record sit in the bar while a project is open.
            if (ui.button("menu:export", x + 2, 2, 52, MENU_H - 4, "Export", Icons.EXPORT,
                Ui.Style.PRIMARY, "Render the finished video (" + Shortcuts.label("export") + ")", true)) {
                openExport();
            }
            // Advances past the 52-unit Export button plus gaps, so Record follows it.
            x += 58;
            boolean rec = mc.recorder().recording();
            if (ui.button("menu:record", x + 2, 2, 54, MENU_H - 4, rec ? "Stop" : "Record",
                Icons.RECORD, rec ? Ui.Style.DANGER : Ui.Style.NORMAL,
                rec ? "Stop the running recording" : "Record gameplay or a replay", true)) {
                if (rec) mc.recorder().stop();
                else openDialog(new RecordDialog(this));
            }
        }

        // Window controls + project status on the right.
        int rx = W - 4;
        // Window buttons are laid out right to left from W - 4, each 15 units left of the previous
        // one, and the project name is right-aligned 18 units further left.
        if (ui.iconButton("win:close", rx - 13, 2, MENU_H - 4, Icons.CLOSE,
            "Close editor (project is saved)", false)) {
            method_25419();
        }
        rx -= 15;
        // The last argument marks the button as active; here it shows the current maximise state.
        if (ui.iconButton("win:max", rx - 13, 2, MENU_H - 4, Icons.LAYOUT,
            "Maximise preview (" + Shortcuts.label("fullscreen") + ")", previewMaximised)) {
            previewMaximised = !previewMaximised;
        }
        rx -= 15;
        // Passes null to game.method_1507; per its tooltip this returns to the game while the
        // editor stays open in the background, unlike the close button.
        if (ui.iconButton("win:min", rx - 13, 2, MENU_H - 4, Icons.MINUS,
            "Back to the game (the editor stays open in the background)", false)) {
            game.method_1507(null);
        }

        rx -= 18;
        if (s != null) {
            // " *" marks unsaved changes and "  saving..." shows while state.saving() is true; the
            // whole label is cut to 200 units and turns gold while dirty.
            String name = s.project().name + (s.dirty() ? " *" : "")
                + (state.saving() ? "  saving..." : "");
            ui.textRight(ui.ellipsize(name, 200), rx, 4, s.dirty() ? Theme.GOLD : Theme.TEXT_DIM);
        }
    }

    private int menu(String label, int x, Runnable open) {
        // Title width is the text plus 5 units of padding on each side; the label is drawn at x +
        // 5.
        int w = ui.textWidth(label) + 10;
        String id = "menubar:" + label;
        menuX.put(id, x);
        boolean hov = ui.hover(x, 1, w, MENU_H - 2);
        // True only when the open menu is one this bar opened: openMenuAt stores its id under
        // "menubar:last", so a context menu elsewhere does not trigger switching on hover.
        boolean anyBarMenu = ui.anyMenuOpen()
            && ui.state("menubar:last", "").startsWith("menubar:")
            && ui.menuOpen(ui.state("menubar:last", ""));
        if (ui.menuOpen(id) || hov) {
            ui.round(x, 2, w, MENU_H - 4, 2, ui.menuOpen(id) ? Theme.PANEL_3 : Theme.HOVER);
        }
        // A click opens this menu unless ui.menuJustClosed(id) reports it just closed, so clicking
        // an open title leaves it closed instead of opening it again.
        if (ui.clicked(id, x, 1, w, MENU_H - 2) && !ui.menuJustClosed(id)) {
            open.run();
        }
        // Once a menu is open, sliding along the bar switches to the neighbouring one.
        if (ui.mx >= x && ui.mx < x + w && ui.my < MENU_H && anyBarMenu && !ui.menuOpen(id)) {
            open.run();
        }
        ui.text(label, x + 5, 4, Theme.TEXT);
        // Returns the x for the next title: this title's width plus a 2-unit gap.
        return x + w + 2;
    }

    private void openMenuAt(String id, List<Ui.MenuItem> items) {
        // The dropdown opens under its own title using the x saved by menu(); 60 is used if that
        // id was never drawn.
        ui.openMenu(id, menuX.getOrDefault(id, 60), MENU_H - 1, items);
        ui.setState("menubar:last", id);
    }

    private void fileMenu() {
        EditorSession s = session();
        List<Ui.MenuItem> items = new ArrayList<>();
        items.add(Ui.MenuItem.of("New project...", () -> openDialog(new NewProjectDialog(this))));
        items.add(Ui.MenuItem.of("Open project...", () -> openDialog(new WelcomeDialog(this))));
        // Items that need a session are disabled when s is null. Their lambdas use s without a
        // check, since they run only while the item is enabled.
        items.add(Ui.MenuItem.of("Save", Shortcuts.label("save"), s != null, () -> {
            state.save();
            Toasts.show("Saved", s.project().name);
        }));
        // Opens a text prompt pre-filled with the current name; an exception from state.rename
        // becomes an error toast instead of escaping the callback.
        items.add(Ui.MenuItem.of("Rename project...", "", s != null, () -> openDialog(
            new InputDialog(this, "Rename project", "Name", s.project().name, n -> {
                try {
                    state.rename(n);
                } catch (Exception e) {
                    Toasts.error("Rename failed", e.getMessage());
                }
            }))));
        // The copy is suggested as the current name plus " copy"; the success toast shows the name
        // of the folder holding the path that state.duplicate returns.
        items.add(Ui.MenuItem.of("Duplicate project...", "", s != null, () -> openDialog(
            new InputDialog(this, "Duplicate project", "Name of the copy", s.project().name + " copy", n -> {
                try {
                    Path p = state.duplicate(n);
                    Toasts.show("Project duplicated", p.getParent().getFileName().toString());
                } catch (Exception e) {
                    Toasts.error("Duplicate failed", e.getMessage());
                }
            }))));
        items.add(Ui.MenuItem.sep());
        items.add(Ui.MenuItem.of("Import media...", Shortcuts.label("import"), s != null, this::importMedia));
        items.add(Ui.MenuItem.of("Import subtitles (.srt)...", "", s != null, this::importSrt));
        // Enabled only when anyMissing finds at least one media item with status MISSING.
        items.add(Ui.MenuItem.of("Relink missing media...", "", s != null && anyMissing(), this::relinkFolder));
        items.add(Ui.MenuItem.sep());
        items.add(Ui.MenuItem.of("Package project with media...", "", s != null, this::packageProject));
        // Enabled even with no project open, since opening a package starts its own session.
        items.add(Ui.MenuItem.of("Open project package...", "", true, this::openPackage));
        items.add(Ui.MenuItem.of("Show project folder", "", s != null && s.file() != null,
            () -> class_156.method_668().method_672(s.file().getParent().toFile())));
        items.add(Ui.MenuItem.sep());
        items.add(Ui.MenuItem.of("Settings...", () -> openDialog(new SettingsDialog(this))));
        // Closing the project is followed by the welcome dialog at once; the draw pass would also
        // reopen it once the session is gone.
        items.add(Ui.MenuItem.of("Close project", "", s != null, () -> {
            state.closeProject();
            openDialog(new WelcomeDialog(this));
        }));
        openMenuAt("menubar:File", items);
    }

    private void editMenu() {
        EditorSession s = session();
        boolean sel = s != null && !s.selectionIds().isEmpty();
        List<Ui.MenuItem> items = new ArrayList<>();
        // When the undo stack has a label, it is added after a space, so a label X reads as "Undo
        // X". The item is disabled when nothing can be undone.
        items.add(Ui.MenuItem.of("Undo" + (s != null && s.undoStack().undoLabel() != null
            ? " " + s.undoStack().undoLabel() : ""), Shortcuts.label("undo"),
            s != null && s.undoStack().canUndo(), () -> s.undo()));
        items.add(Ui.MenuItem.of("Redo" + (s != null && s.undoStack().redoLabel() != null
            ? " " + s.undoStack().redoLabel() : ""), Shortcuts.label("redo"),
            s != null && s.undoStack().canRedo(), () -> s.redo()));
        items.add(Ui.MenuItem.sep());
        items.add(Ui.MenuItem.of("Cut", Shortcuts.label("cut"), sel, () -> s.cutSelection()));
        items.add(Ui.MenuItem.of("Copy", Shortcuts.label("copy"), sel, () -> s.copySelection()));
        items.add(Ui.MenuItem.of("Paste", Shortcuts.label("paste"), s != null && s.hasClipboard(),
            () -> s.paste()));
        items.add(Ui.MenuItem.of("Duplicate", Shortcuts.label("duplicate"), sel, () -> s.duplicateSelection()));
        // Delete and Ripple delete both call deleteSelection, false for a plain delete and true
        // for a ripple delete, and play the same sound.
        items.add(Ui.MenuItem.of("Delete", Shortcuts.label("delete"), sel, () -> {
            s.deleteSelection(false);
            Sounds.delete();
        }));
        items.add(Ui.MenuItem.of("Ripple delete", Shortcuts.label("ripple"), sel, () -> {
            s.deleteSelection(true);
            Sounds.delete();
        }));
        items.add(Ui.MenuItem.sep());
        items.add(Ui.MenuItem.of("Split at playhead", Shortcuts.label("split"), s != null, () -> {
            s.split();
            Sounds.cut();
        }));
        items.add(Ui.MenuItem.of("Select all", Shortcuts.label("selectAll"), s != null, () -> s.selectAll()));
        items.add(Ui.MenuItem.of("Group", Shortcuts.label("group"), sel, () -> s.groupSelection()));
        items.add(Ui.MenuItem.of("Ungroup", Shortcuts.label("ungroup"), sel, () -> s.ungroupSelection()));
        items.add(Ui.MenuItem.of("Link audio & video", Shortcuts.label("link"), sel, () -> s.linkSelection()));
        items.add(Ui.MenuItem.of("Unlink audio & video", Shortcuts.label("unlink"), sel,
            () -> s.unlinkSelection()));
        items.add(Ui.MenuItem.sep());
        items.add(Ui.MenuItem.of("Add marker", Shortcuts.label("marker"), s != null, () -> s.setMarker()));
        items.add(Ui.MenuItem.of("Set in point", Shortcuts.label("in"), s != null, () -> s.setInPoint()));
        items.add(Ui.MenuItem.of("Set out point", Shortcuts.label("out"), s != null, () -> s.setOutPoint()));
        items.add(Ui.MenuItem.of("Clear in/out", "", s != null, () -> s.clearInOut()));
        items.add(Ui.MenuItem.sep());
        items.add(Ui.MenuItem.of("Keyboard shortcuts...", () -> openDialog(new SettingsDialog(this, true))));
        openMenuAt("menubar:Edit", items);
    }

    private void viewMenu() {
        ZenreRexConfig c = mc.config;
        List<Ui.MenuItem> items = new ArrayList<>();
        // Each panel toggle flips its config flag and saves at once, so layout picks up the change
        // on the next frame and it persists.
        items.add(Ui.MenuItem.check("Media panel", c.showMedia, () -> {
            c.showMedia = !c.showMedia;
            c.save();
        }));
        items.add(Ui.MenuItem.check("Inspector", c.showInspector, () -> {
            c.showInspector = !c.showInspector;
            c.save();
        }));
        items.add(Ui.MenuItem.check("Timeline", c.showTimeline, () -> {
            c.showTimeline = !c.showTimeline;
            c.save();
        }));
        items.add(Ui.MenuItem.check("Swap side panels", c.swapSides, () -> {
            c.swapSides = !c.swapSides;
            c.save();
        }));
        // Flips the screen field only; unlike the panel toggles, nothing is saved.
        items.add(Ui.MenuItem.check("Maximise preview", previewMaximised,
            () -> previewMaximised = !previewMaximised));
        items.add(Ui.MenuItem.of("Reset layout", c::resetLayout));
        items.add(Ui.MenuItem.sep());
        // Adds one checked item per Quality value, with a check on the one the preview currently
        // uses.
        for (PreviewRenderer.Quality q : PreviewRenderer.Quality.values()) {
            items.add(Ui.MenuItem.check("Preview: " + q.label,
                state.preview().quality == q, () -> setQuality(q)));
        }
        // Flips the static McFrameSources.useProxies flag and invalidates the preview, as
        // setQuality does.
        items.add(Ui.MenuItem.check("Use proxy media in preview", McFrameSources.useProxies, () -> {
            McFrameSources.useProxies = !McFrameSources.useProxies;
            state.preview().invalidate();
        }));
        items.add(Ui.MenuItem.check("Safe-area guides", preview.guides, () -> preview.guides = !preview.guides));
        items.add(Ui.MenuItem.check("Loop playback", state.playback().loop,
            () -> state.playback().loop = !state.playback().loop));
        items.add(Ui.MenuItem.sep());
        items.add(Ui.MenuItem.of("Camera Studio (fullscreen)", Shortcuts.label("studio"),
            session() != null, this::openStudio));
        openMenuAt("menubar:View", items);
    }

    /**
     * Shared by the View menu and any caller outside this class. The quality is stored in the
     * config by its enum name and saved before the preview is invalidated.
     */
    public void setQuality(PreviewRenderer.Quality q) {
        state.preview().quality = q;
        mc.config.previewQuality = q.name();
        mc.config.save();
        state.preview().invalidate();
    }

    private void clipMenu() {
        EditorSession s = session();
        // The primary selection is read when the menu opens; Reverse and Extract act on that clip
        // even if the selection changes while the menu is open.
        Clip c = s == null ? null : s.primarySelection();
        List<Ui.MenuItem> items = new ArrayList<>();
        items.add(Ui.MenuItem.of("Add text", "", s != null, () -> addText(null)));
        // Adjustment and colour clips start at the playhead and share the length 60 * 58_800_000L;
        // the text and freeze actions use 36 and 24 times the same unit.
        items.add(Ui.MenuItem.of("Add adjustment layer", "", s != null,
            () -> s.addGenerated(ClipType.ADJUSTMENT, null, s.playhead(), 60 * 58_800_000L)));
        items.add(Ui.MenuItem.of("Add colour clip", "", s != null,
            () -> s.addGenerated(ClipType.COLOR, null, s.playhead(), 60 * 58_800_000L)));
        items.add(Ui.MenuItem.sep());
        items.add(Ui.MenuItem.of("Freeze frame", Shortcuts.label("freeze"), s != null,
            () -> s.freezeFrame(24 * 58_800_000L)));
        // Enabled only for clip types whose hasSource() is true. The flag is flipped inside s.edit
        // under the label "Reverse".
        items.add(Ui.MenuItem.of("Reverse", "", c != null && c.type.hasSource(),
            () -> s.edit("Reverse", () -> c.reverse = !c.reverse)));
        // Enabled only for VIDEO clips. Looks up the clip's media item by mediaId and passes it
        // with the session to MediaManager.extractAudio.
        items.add(Ui.MenuItem.of("Extract audio to file", "", c != null && c.type == ClipType.VIDEO, () -> {
            MediaItem m = s.project().media(c.mediaId);
            MediaManager.extractAudio(s, m);
        }));
        items.add(Ui.MenuItem.sep());
        // Each add-track item runs TimelineOps.addTrack inside s.edit under the label "Add track",
        // one per TrackKind offered here.
        items.add(Ui.MenuItem.of("Add video track", "", s != null,
            () -> s.edit("Add track", () -> TimelineOps.addTrack(s.project(), TrackKind.VIDEO))));
        items.add(Ui.MenuItem.of("Add replay track", "", s != null,
            () -> s.edit("Add track", () -> TimelineOps.addTrack(s.project(), TrackKind.REPLAY))));
        items.add(Ui.MenuItem.of("Add text track", "", s != null,
            () -> s.edit("Add track", () -> TimelineOps.addTrack(s.project(), TrackKind.TEXT))));
        items.add(Ui.MenuItem.of("Add effect track", "", s != null,
            () -> s.edit("Add track", () -> TimelineOps.addTrack(s.project(), TrackKind.EFFECT))));
        items.add(Ui.MenuItem.of("Add audio track", "", s != null,
            () -> s.edit("Add track", () -> TimelineOps.addTrack(s.project(), TrackKind.AUDIO))));
        openMenuAt("menubar:Clip", items);
    }

    private void effectsMenu() {
        EditorSession s = session();
        List<Ui.MenuItem> items = new ArrayList<>();
        items.add(Ui.MenuItem.of("Effects library...", "", s != null,
            () -> openDialog(new EffectsDialog(this, false))));
        items.add(Ui.MenuItem.of("Transitions...", "", s != null,
            () -> openDialog(new EffectsDialog(this, true))));
        items.add(Ui.MenuItem.of("Title presets...", "", s != null,
            () -> openDialog(new TitlePresetsDialog(this))));
        openMenuAt("menubar:Effects", items);
    }

    // --- Actions (also reachable from buttons) ------------------------------------------------

    public void openExport() {
        // Does nothing without a session and refuses a project whose duration is zero or less,
        // with a toast instead of the dialog. Both the Export button and the "export" shortcut go
        // through here.
        if (session() == null) return;
        if (session().project().duration() <= 0) {
            Toasts.error("Nothing to export", "Add clips to the timeline first");
            return;
        }
        openDialog(new ExportDialog(this));
    }

    public void openStudio() {
        EditorSession s = session();
        if (s == null) return;
        // Prefer the selected replay clip, then one under the playhead, then any replay clip.
        Clip target = null;
        // A selected REPLAY clip always wins, even if it is not under the playhead.
        Clip sel = s.primarySelection();
        if (sel != null && sel.type == ClipType.REPLAY) target = sel;
        if (target == null) {
            // This loop has no break, so when several visual tracks hold a replay clip under the
            // playhead, the last one in visualTracks() order is chosen.
            for (Track t : s.project().visualTracks()) {
                Clip c = t.clipAt(s.playhead());
                if (c != null && c.type == ClipType.REPLAY) target = c;
            }
        }
        // Last fallback: the first REPLAY clip in allClips() order, anywhere on the timeline.
        if (target == null) {
            for (Clip c : s.project().allClips()) {
                if (c.type == ClipType.REPLAY) {
                    target = c;
                    break;
                }
            }
        }
        if (target == null) {
            Toasts.error("Camera Studio", "Put a replay clip on the timeline first");
            return;
        }
        // A replay clip alone is not enough: when game.field_1687 is null, the studio does not
        // open and the toast asks the user to join a world.
        if (game.field_1687 == null) {
            Toasts.error("Camera Studio", "Join a world to view replays");
            return;
        }
        // Fly mode and playback are stopped before the screen changes. The studio receives this
        // screen and the clip id, not the clip object.
        preview.stopFly();
        state.playback().stop();
        game.method_1507(new CameraStudioScreen(this, target.id));
    }

    public void importMedia() {
        if (session() == null) return;
        // Without FFmpeg a warning toast is shown, but there is no return here, so the picker
        // still opens.
        if (!mc.hasFFmpeg()) {
            Toasts.error("FFmpeg missing", "Only replays can be imported until FFmpeg is configured "
                + "(File > Settings)");
        }
        // Multi-select picker starting in the user's home folder; every chosen file goes to
        // MediaManager.importFiles in one call, with session() read at callback time.
        FilePicker.open("Import media", Path.of(System.getProperty("user.home")),
            FilePicker.MEDIA, "Media files", true,
            files -> MediaManager.importFiles(session(), files, null));
    }

    private void importSrt() {
        FilePicker.open("Import subtitles", Path.of(System.getProperty("user.home")),
            new String[] {"*.srt"}, "SubRip subtitles", false, files -> {
                // Single-file picker, so only files.get(0) is read. A cancelled pick gives an
                // empty list and does nothing.
                if (files.isEmpty()) return;
                try {
                    // Cues are parsed before the edit begins, so a parse error produces only a
                    // toast and leaves the project untouched.
                    List<Srt.Cue> cues = Srt.read(files.get(0));
                    EditorSession s = session();
                    // Track creation and every caption happen inside one s.edit, making the whole
                    // import a single "Import subtitles" step.
                    s.edit("Import subtitles", () -> {
                        Track t = TimelineOps.addTrack(s.project(), TrackKind.TEXT);
                        t.name = "Subtitles";
                        for (Srt.Cue cue : cues) {
                            Clip c = new Clip();
                            c.type = ClipType.TEXT;
                            // Duration is end minus start in the cue's own time units; a cue from
                            // 1000 to 3500 becomes a clip 2500 long.
                            c.start = cue.start();
                            c.duration = cue.end() - cue.start();
                            c.text = TitlePresets.subtitle(cue.text());
                            c.name = cue.text().replace('\n', ' ');
                            // Captions are placed with a fixed posY of 0.38 instead of at the text
                            // default.
                            c.transform.posY.value = 0.38;
                            // A cue that overlaps a caption already on the new track is skipped,
                            // so in a group of overlapping cues only the first that fits is kept.
                            if (t.isFree(c.start, c.duration, null)) t.clips.add(c);
                        }
                        // Sorts the track once after all appends instead of inserting each clip at
                        // its place.
                        t.sort();
                    });
                    // The toast reports cues.size(), the number of cues parsed from the file.
                    Toasts.show("Subtitles imported", cues.size() + " captions");
                } catch (Exception e) {
                    Toasts.error("Subtitle import failed", e.getMessage());
                }
            });
    }

    public void addText(TextStyle style) {
        EditorSession s = session();
        if (s == null) return;
        // A text clip placed at the playhead with length 36 * 58_800_000L. The Clip menu passes
        // null here, which keeps the style addGenerated gives the clip.
        Clip c = s.addGenerated(ClipType.TEXT, null, s.playhead(), 36 * 58_800_000L);
        // A given style is applied as a second edit named "Text style", after the clip was added.
        if (style != null) s.edit("Text style", () -> c.text = style.copy());
        // The name is set after the style so it follows the final text; newlines become spaces, so
        // "Hello\nworld" gives "Hello world".
        c.name = c.text.text.replace('\n', ' ');
    }

    private boolean anyMissing() {
        Project p = project();
        if (p == null) return false;
        // Stops at the first MISSING item; an empty media list or no project gives false.
        for (MediaItem m : p.media) {
            if (m.status == MediaItem.Status.MISSING) return true;
        }
        return false;
    }

    private void relinkFolder() {
        FilePicker.folder("Folder containing the missing files",
            Path.of(System.getProperty("user.home")), dir -> {
                EditorSession s = session();
                // One-element array so the count set inside the edit lambda can be read after it.
                int[] n = new int[1];
                s.edit("Relink media", () -> n[0] = ProjectStore.relinkFromFolder(s.project(), dir));
                // Media is re-verified after the relink edit; the toast then reports the count, or
                // a no-match note when it is zero.
                MediaManager.verify(s.project());
                Toasts.show("Relink", n[0] == 0 ? "No matching files found" : n[0] + " file(s) relinked");
            });
    }

    private void packageProject() {
        EditorSession s = session();
        // Suggests <project name>.mcutpkg in the exports folder.
        FilePicker.save("Package project", mc.exportsDir.resolve(s.project().name + ".mcutpkg"),
            new String[] {"*.mcutpkg"}, "ZenreRex package", out -> {
                // The copy is taken on the calling thread before submitting to mc.io(), so the
                // background pack works from that copy rather than from the live project. Success
                // and failure are both reported as toasts from the worker.
                Project snap = ProjectIO.deepCopy(s.project());
                mc.io().submit(() -> {
                    try {
                        ProjectStore.pack(snap, out);
                        Toasts.show("Package written", out.getFileName().toString());
                    } catch (Exception e) {
                        Toasts.error("Packaging failed", e.getMessage());
                    }
                });
            });
    }

    private void openPackage() {
        FilePicker.open("Open project package", mc.exportsDir,
            new String[] {"*.mcutpkg"}, "ZenreRex package", false, files -> {
                if (files.isEmpty()) return;
                try {
                    // mc.store.unpack returns the path that state.open receives. The welcome and
                    // new-project dialogs close only after opening succeeds; on any exception they
                    // stay and a toast explains.
                    Path p = mc.store.unpack(files.get(0));
                    state.open(p);
                    closeWelcome();
                } catch (Exception e) {
                    Toasts.error("Could not open package", e.getMessage());
                }
            });
    }

    // --- Status bar ---------------------------------------------------------------------------

    private void drawStatusBar(int W, int H) {
        int y = H - STATUS_H;
        ui.rect(0, y, W, STATUS_H, Theme.HEADER);
        ui.rect(0, y, W, 1, Theme.BORDER);

        // Left: the most recent toast, for 12 seconds.
        Toasts.Note n = Toasts.latest();
        // A note older than 12 000 ms no longer shows, and "Ready" appears in its place.
        if (n != null && System.currentTimeMillis() - n.time() < 12_000) {
            ui.icon(n.error() ? Icons.WARNING : Icons.CHECK, 4, y + 2,
                n.error() ? Theme.DANGER : Theme.ACCENT);
            // Title and message are joined with " - " only when the message is not empty, and cut
            // to half the screen width.
            ui.text(ui.ellipsize(n.title() + (n.message().isEmpty() ? "" : " - " + n.message()),
                W / 2), 16, y + 2, n.error() ? Theme.DANGER : Theme.TEXT_DIM);
        } else {
            ui.text("Ready", 6, y + 2, Theme.TEXT_FAINT);
        }

        // Right: recording, replay rendering, cache, memory and FFmpeg status.
        StringBuilder right = new StringBuilder();
        if (mc.recorder().recording()) {
            right.append("REC ").append(Time.rulerLabel(Time.ofMillis(mc.recorder().elapsedMillis()), false))
                .append("   ");
        }
        // Each status part is appended only when it applies, with three trailing spaces as
        // separators; FFmpeg status always comes last.
        int pending = mc.renderService().pending();
        if (pending > 0) right.append("rendering replay (").append(pending).append(")   ");
        if (mc.previewVideos() != null) {
            right.append(String.format(Locale.ROOT, "cache %d MB   ", mc.previewVideos().cachedBytes() >> 20));
        }
        // Subtraction binds tighter than the shift, so used heap is (total - free) >> 20, whole
        // megabytes; the maximum is shifted the same way.
        long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() >> 20;
        right.append("mem ").append(used).append("/").append(Runtime.getRuntime().maxMemory() >> 20)
            .append(" MB   ");
        right.append(mc.hasFFmpeg() ? "FFmpeg " + mc.ffmpeg().version : "FFmpeg missing");
        ui.textRight(right.toString(), W - 6, y + 2,
            mc.recorder().recording() ? Theme.DANGER : Theme.TEXT_FAINT);
    }

    // --- Shortcuts ----------------------------------------------------------------------------

    private void handleShortcuts() {
        // Shortcuts stay off while a text field has focus, a dialog is open or a menu is open, so
        // typing and menu use never trigger editor actions.
        if (ui.focused != null || !dialogs.isEmpty() || ui.anyMenuOpen()) return;
        EditorSession s = session();
        if (s == null) return;

        // Each entry from ui.keys() is a pair of key code and modifier bits. The later skip covers
        // only the eight fly keys and only while the preview flies.
        for (int[] k : ui.keys()) {
            int key = k[0];
            int mods = k[1];
            // While flying the preview camera, its movement keys (W A S D, space, shift, Q, E) are skipped.
            if (preview.flying()
                && (key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_S
                || key == GLFW.GLFW_KEY_D || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_LEFT_SHIFT
                || key == GLFW.GLFW_KEY_Q || key == GLFW.GLFW_KEY_E)) continue;

            // One else-if chain per key: each key runs at most one action, and when a key matches
            // two names, the one tested first wins. "split2", "delete2" and "redo2" are second
            // bindings for the same actions.
            if (Shortcuts.matches("play", key, mods)) state.playback().toggle();
            else if (Shortcuts.matches("split", key, mods) || Shortcuts.matches("split2", key, mods)) {
                s.split();
                Sounds.cut();
            } else if (Shortcuts.matches("ripple", key, mods)) {
                s.deleteSelection(true);
                Sounds.delete();
            } else if (Shortcuts.matches("delete", key, mods) || Shortcuts.matches("delete2", key, mods)) {
                s.deleteSelection(false);
                Sounds.delete();
            } else if (Shortcuts.matches("undo", key, mods)) s.undo();
            else if (Shortcuts.matches("redo", key, mods) || Shortcuts.matches("redo2", key, mods)) s.redo();
            else if (Shortcuts.matches("copy", key, mods)) s.copySelection();
            else if (Shortcuts.matches("cut", key, mods)) s.cutSelection();
            else if (Shortcuts.matches("paste", key, mods)) s.paste();
            else if (Shortcuts.matches("duplicate", key, mods)) s.duplicateSelection();
            else if (Shortcuts.matches("selectAll", key, mods)) s.selectAll();
            else if (Shortcuts.matches("group", key, mods)) s.groupSelection();
            else if (Shortcuts.matches("ungroup", key, mods)) s.ungroupSelection();
            else if (Shortcuts.matches("link", key, mods)) s.linkSelection();
            else if (Shortcuts.matches("unlink", key, mods)) s.unlinkSelection();
            else if (Shortcuts.matches("prevFrame", key, mods)) {
                // Frame stepping stops playback first, unlike the one-second jumps and edit-point
                // jumps below, which only move the playhead.
                state.playback().stop();
                s.stepFrames(-1);
            } else if (Shortcuts.matches("nextFrame", key, mods)) {
                state.playback().stop();
                s.stepFrames(1);
            } else if (Shortcuts.matches("back1s", key, mods)) s.setPlayhead(s.playhead() - Time.PER_SECOND);
            else if (Shortcuts.matches("fwd1s", key, mods)) s.setPlayhead(s.playhead() + Time.PER_SECOND);
            else if (Shortcuts.matches("prevEdit", key, mods)) s.setPlayhead(timeline.editPoint(-1));
            else if (Shortcuts.matches("nextEdit", key, mods)) s.setPlayhead(timeline.editPoint(1));
            else if (Shortcuts.matches("start", key, mods)) s.setPlayhead(0L);
            else if (Shortcuts.matches("end", key, mods)) s.setPlayhead(s.project().duration());
            else if (Shortcuts.matches("zoomIn", key, mods)) timeline.zoom(1.25, -1);
            else if (Shortcuts.matches("zoomOut", key, mods)) timeline.zoom(0.8, -1);
            else if (Shortcuts.matches("snap", key, mods)) s.snapping = !s.snapping;
            else if (Shortcuts.matches("marker", key, mods)) s.setMarker();
            else if (Shortcuts.matches("in", key, mods)) s.setInPoint();
            else if (Shortcuts.matches("out", key, mods)) s.setOutPoint();
            else if (Shortcuts.matches("save", key, mods)) {
                // Same save-and-toast as the File menu's Save item.
                state.save();
                Toasts.show("Saved", s.project().name);
            } else if (Shortcuts.matches("export", key, mods)) openExport();
            else if (Shortcuts.matches("import", key, mods)) importMedia();
            else if (Shortcuts.matches("shuttleBack", key, mods)) state.playback().shuttle(-1);
            else if (Shortcuts.matches("shuttleStop", key, mods)) state.playback().shuttle(0);
            else if (Shortcuts.matches("shuttleFwd", key, mods)) state.playback().shuttle(1);
            else if (Shortcuts.matches("freeze", key, mods)) s.freezeFrame(24 * 58_800_000L);
            else if (Shortcuts.matches("camKey", key, mods)) preview.addCameraKeyframe();
            else if (Shortcuts.matches("fly", key, mods)) preview.toggleFly();
            else if (Shortcuts.matches("studio", key, mods)) openStudio();
            else if (Shortcuts.matches("fullscreen", key, mods)) previewMaximised = !previewMaximised;
        }
    }

    // --- Input --------------------------------------------------------------------------------

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Mouse input is only recorded in ui and always reported as handled; widgets read it
        // during the next draw.
        ui.onPress(button);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        ui.onRelease(button);
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Only vertical scroll is forwarded; horizontal scroll is ignored.
        ui.onScroll(vertical);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape is peeled off one layer at a time: field, menu, top dialog, fly mode, then the
        // editor itself. It reaches ui.onKey only when a field has focus or the top dialog can't be
        // dismissed (the settings dialog capturing a shortcut reads it there).
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // A focused field gets the Escape itself and keeps the event; the existing comment
            // above lists the full order.
            if (ui.focused != null) {
                ui.onKey(keyCode, modifiers);
                return true;
            }
            if (ui.anyMenuOpen()) {
                ui.closeMenu();
                return true;
            }
            // Only the top dialog is checked; a non-dismissable one receives the key through
            // ui.onKey and stays open.
            if (!dialogs.isEmpty()) {
                Dialog top = dialogs.get(dialogs.size() - 1);
                if (top.dismissable()) top.close();
                else ui.onKey(keyCode, modifiers);
                return true;
            }
            // Leaving fly mode takes priority over closing the editor.
            if (preview.flying()) {
                preview.toggleFly();
                return true;
            }
            // With nothing left to peel off, Escape goes through the same close path as the
            // window's close button, which saves a dirty project.
            method_25419();
            return true;
        }
        // Every other key goes to ui, and handleShortcuts reads it back from ui.keys() during the
        // next draw.
        ui.onKey(keyCode, modifiers);
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters go only to ui, for whatever field has focus.
        ui.onChar(chr);
        return true;
    }

    @Override
    public void method_29638(List<Path> paths) {
        // Dropped files need an open session; without one a toast asks for a project and nothing
        // is imported.
        if (session() == null) {
            Toasts.error("Open a project first", "Then drop files onto the editor to import them");
            return;
        }
        List<Path> ok = new ArrayList<>();
        // Each path is checked by extension with MediaProbe; every rejected file gets its own
        // toast while the rest are still accepted.
        for (Path p : paths) {
            if (MediaProbe.isSupportedExtension(p)) ok.add(p);
            else Toasts.error("Unsupported file", p.getFileName().toString());
        }
        // Supported files are imported in one call; when none are left, nothing is called.
        if (!ok.isEmpty()) MediaManager.importFiles(session(), ok, null);
    }

    @Override
    public void method_25419() {
        // Playback and fly mode stop first; the project is saved only when dirty, while the config
        // is always saved before the superclass takes over.
        state.playback().stop();
        preview.stopFly();
        if (session() != null && session().dirty()) state.save();
        mc.config.save();
        super.method_25419();
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // No vanilla background; the editor fills the screen itself in method_25394.
    }
}
