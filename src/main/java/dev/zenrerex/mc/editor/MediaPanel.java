/*
 * Draws the media dock each frame through the immediate-mode Ui: an Import/Record action row, a
 * tab strip, then either the project's media as a filtered, searchable tile grid or a list of
 * recording files read from the recordings directory. The tab, filter chip, search text and scroll
 * offset persist in fields between frames. Tiles show whichever preview is ready (poster frame,
 * waveform, or kind icon) and act as drag sources, double-click targets and context-menu anchors
 * that edit the session. Recording rows can be dragged or added to the project when a session is
 * open.
 */
package dev.zenrerex.mc.editor;

import dev.zenrerex.core.media.AudioSource;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.MediaKind;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.mc.editor.dialogs.ConfirmDialog;
import dev.zenrerex.mc.editor.dialogs.RecordDialog;
import dev.zenrerex.mc.media.FrameTexture;
import dev.zenrerex.mc.media.MediaManager;
import dev.zenrerex.mc.ui.FilePicker;
import dev.zenrerex.mc.ui.Icons;
import dev.zenrerex.mc.ui.Sounds;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_156;

/**
 * Left dock: project media browser (grid + filters + drag source + context menu) and recordings
 * browser. Thumbnails and waveforms are drawn once they are ready.
 */
public final class MediaPanel {
    private final EditorScreen ed;
    /**
     * Holds the index returned by Panels.tabs each frame and passed back in as the current
     * selection.
     */
    private int tab;            // 0 Project, 1 Recordings
    /**
     * Read by the switch in matches; any value outside 1 to 4 behaves like All.
     */
    private int filter;         // 0 All, 1 Video, 2 Audio, 3 Image, 4 Replay
    /**
     * One offset serves both tabs, so switching tabs carries the previous list's offset over.
     */
    private int scroll;
    private String search = "";
    private List<Path> recordings = new ArrayList<>();
    /**
     * Time of the last directory listing; starting at zero makes the first recordings frame scan
     * at once.
     */
    private long recordingsScanned;

    /** Drag payload for a recording awaiting import. */
    public record FilePayload(Path file) {}

    MediaPanel(EditorScreen ed) { this.ed = ed; }

    public void render(Ui ui, int x, int y, int w, int h) {
        Panels.frame(ui, x, y, w, h);
        Panels.header(ui, x, y, w, "Media");
        EditorSession s = ed.session();

        // Action row
        int by = y + 16 + 4;
        // Two equal buttons with margins: for w=200, bw=92, Import spans x+6 to x+98 and Record
        // x+102 to x+194.
        int bw = (w - 16) / 2;
        if (ui.button("media:import", x + 6, by, bw, 14, "Import", Icons.PLUS, Ui.Style.PRIMARY,
                "Import video, audio, images or replays from your PC (or drop files on the window)", true)) ed.importMedia();
        // Read once so the button label, style and click action all agree within this frame.
        boolean rec = ed.mc.recorder().recording();
        if (ui.button("media:record", x + 10 + bw, by, bw, 14, rec ? "Stop" : "Record", Icons.RECORD,
                rec ? Ui.Style.DANGER : Ui.Style.NORMAL, "Record gameplay video and/or a replay of the world", true)) {
            if (rec) ed.mc.recorder().stop();
            else ed.openDialog(new RecordDialog(ed));
        }
        by += 18;
        tab = Panels.tabs(ui, "media:tabs", x + 4, by, w - 8, new String[]{"Project", "Recordings"}, tab);
        by += 17;

        if (tab == 0) {
            // Filters
            String[] filters = {"All", "Video", "Audio", "Image", "Replay"};
            int fx = x + 6;
            // Chips are laid out left to right and the loop stops at the first one that would
            // overflow, so narrow panels hide the later filters.
            for (int i = 0; i < filters.length; i++) {
                int fw = ui.textWidth(filters[i]) + 8;
                if (fx + fw > x + w - 4) break;
                boolean sel = filter == i;
                if (ui.clicked("media:f" + i, fx, by, fw, 11)) filter = i;
                ui.round(fx, by, fw, 11, 5, sel ? Theme.ACCENT_DARK : Theme.PANEL_2);
                ui.text(filters[i], fx + 4, by + 2, sel ? 0xFFFFFFFF : Theme.TEXT_DIM);
                fx += fw + 3;
            }
            by += 14;
            // The returned text is stored back so matches sees it this frame and the field keeps
            // it next frame.
            search = ui.textField("media:search", x + 6, by, w - 12, 13, search, "Search media…");
            by += 17;
            // Without a session the filters and search still draw but no grid is shown.
            if (s != null) projectList(ui, s, x, by, w, y + h - by - 2);
        } else {
            // The recordings tab renders even with no session; only its add and drag controls need
            // one.
            recordingsList(ui, s, x, by, w, y + h - by - 2);
        }
    }

    // ---- project tab --------------------------------------------------------------------------

    private boolean matches(MediaItem m) {
        // Lower-casing both sides with Locale.ROOT gives a locale-independent substring match; a
        // blank search passes every item to the kind check.
        if (!search.isBlank() && !m.name.toLowerCase(java.util.Locale.ROOT).contains(search.toLowerCase(java.util.Locale.ROOT))) return false;
        return switch (filter) {
            case 1 -> m.kind == MediaKind.VIDEO;
            case 2 -> m.kind == MediaKind.AUDIO;
            case 3 -> m.kind == MediaKind.IMAGE;
            case 4 -> m.kind == MediaKind.REPLAY;
            default -> true;
        };
    }

    private void projectList(Ui ui, EditorSession s, int x, int y, int w, int h) {
        List<MediaItem> items = new ArrayList<>();
        for (MediaItem m : s.project().media) if (matches(m)) items.add(m);

        // One column per 74 px after an 8 px margin, at least one: for w=200, cols=2,
        // tileW=(192-4)/2=94, tileH=(int)(94*9/16)+22=74, a 16:9 thumbnail plus 22 px for the two
        // label lines.
        int cols = Math.max(1, (w - 8) / 74);
        int tileW = (w - 8 - (cols - 1) * 4) / cols;
        int tileH = (int)(tileW * 9.0 / 16) + 22;
        int rows = (items.size() + cols - 1) / cols;
        // Each row counts its 4 px gap, and this total drives the scroll range.
        int contentH = rows * (tileH + 4);
        scroll = Panels.scroll(ui, x, y, w, h, scroll, contentH);

        ui.pushClip(x, y, w, h);
        if (items.isEmpty()) {
            // Distinguishes an empty project from a search or filter that excluded everything.
            String tip = s.project().media.isEmpty() ? "Import media or record a replay" : "No media matches";
            ui.textCentered(tip, x + w / 2, y + 20, Theme.TEXT_FAINT);
            if (s.project().media.isEmpty()) {
                ui.textCentered("Tip: drag files from your", x + w / 2, y + 36, Theme.TEXT_FAINT);
                ui.textCentered("PC onto this window", x + w / 2, y + 46, Theme.TEXT_FAINT);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            MediaItem m = items.get(i);
            int cx = x + 4 + (i % cols) * (tileW + 4);
            int cy = y - scroll + (i / cols) * (tileH + 4);
            // Tiles wholly above or below the view are skipped; partly visible ones are cut by the
            // clip pushed above.
            if (cy + tileH < y || cy > y + h) continue;
            tile(ui, s, m, cx, cy, tileW, tileH);
        }
        ui.popClip();
    }

    private void tile(Ui ui, EditorSession s, MediaItem m, int x, int y, int w, int h) {
        String id = "media:item:" + m.id;
        boolean hov = ui.hover(x, y, w, h);
        int thumbH = h - 22;
        ui.round(x, y, w, h, 4, hov ? Theme.PANEL_3 : Theme.PANEL_2);
        ui.rect(x + 2, y + 2, w - 4, thumbH, 0xFF0D0E10);

        boolean drawn = false;
        // The poster is a future; it is drawn only once it completed normally and its texture is
        // ready, otherwise this frame falls back and the next frame checks again.
        if (m.usable() && (m.kind == MediaKind.VIDEO || m.kind == MediaKind.IMAGE) && ed.mc.thumbs() != null) {
            var f = ed.mc.thumbs().poster(m.file(), m.kind, m.info);
            if (f.isDone() && !f.isCompletedExceptionally()) {
                FrameTexture t = ed.mc.textures().get(f.join());
                if (t != null && t.ready()) {
                    int[] fit = fit(t.width(), t.height(), w - 4, thumbH);
                    ui.texture(t.id(), x + 2 + (w - 4 - fit[0]) / 2, y + 2 + (thumbH - fit[1]) / 2, fit[0], fit[1], t.width(), t.height());
                    drawn = true;
                }
            }
        }
        // Waveform fallback: one 1 px bar per column across n = w - 8 pixels, using the source's
        // precomputed peaks.
        if (!drawn && m.kind == MediaKind.AUDIO && m.usable() && ed.mc.audio() != null) {
            AudioSource src = ed.mc.audio().getIfReady(m.file());
            if (src != null) {
                int n = w - 8;
                int mid = y + 2 + thumbH / 2;
                for (int i = 0; i < n; i++) {
                    // Maps column i to a bucket range with long arithmetic to avoid overflow: with
                    // 1000 peaks and n=86, column 0 covers buckets 0 to 10 and column 1 covers 11
                    // to 22.
                    int b0 = (int)((long) i * src.peakMax.length / n);
                    int b1 = (int)((long) (i + 1) * src.peakMax.length / n);
                    float hi = 0;
                    // Taking at least one bucket keeps a value when there are more columns than
                    // peaks; the length bound stops the last range at the array end.
                    for (int b = b0; b < Math.max(b0 + 1, b1) && b < src.peakMax.length; b++)
                        hi = Math.max(hi, Math.max(src.peakMax[b], -src.peakMin[b]));
                    // Scales against the file's overall peak, floored at 0.05 so near-silent files
                    // are not blown up: hi=0.5, peak=1, thumbH=52 gives a=12, a 24 px bar; every
                    // bar is at least 2 px tall.
                    int a = Math.max(1, (int)(hi * (thumbH / 2 - 2) / Math.max(0.05f, src.peak)));
                    ui.rect(x + 4 + i, mid - a, 1, a * 2, Theme.clipColor(ClipType.AUDIO));
                }
                drawn = true;
            }
        }
        if (!drawn) {
            // Icon fallback when neither a poster nor a waveform was drawn.
            Icons ic = switch (m.kind) {
                case VIDEO -> Icons.FILM; case AUDIO -> Icons.MUSIC; case IMAGE -> Icons.IMAGE; case REPLAY -> Icons.CAMERA;
            };
            int col = m.kind == MediaKind.REPLAY ? Theme.clipColor(ClipType.REPLAY) : Theme.TEXT_FAINT;
            ui.icon(ic, x + (w - 18) / 2, y + 2 + (thumbH - 18) / 2, col, 2);
            if (m.kind == MediaKind.REPLAY) {
                String err = ed.mc.scenes().error(m.file());
                dev.zenrerex.core.replay.ReplayData d = ed.mc.scenes().dataIfReady(m.file(), ed.mc.io());
                // A load error wins over the loading state, and the entity count appears only once
                // the replay data is ready.
                String st = err != null ? "damaged" : d == null ? "loading…" : d.entities.size() + " entities";
                ui.text(ui.ellipsize(st, w - 12), x + 7, y + 5, err != null ? Theme.DANGER : Theme.TEXT_FAINT);
            }
        }
        // Kind badge bar
        int badge = switch (m.kind) {
            case VIDEO -> Theme.clipColor(ClipType.VIDEO); case AUDIO -> Theme.clipColor(ClipType.AUDIO);
            case IMAGE -> Theme.clipColor(ClipType.IMAGE); case REPLAY -> Theme.clipColor(ClipType.REPLAY);
        };
        ui.rect(x + 2, y + 2, 3, thumbH, badge);
        // Duration
        if (m.info.duration > 0) {
            String d = dev.zenrerex.core.time.Time.rulerLabel(m.info.duration, false);
            int dw = ui.textWidth(d) + 4;
            ui.rect(x + w - 3 - dw, y + thumbH - 9, dw, 10, 0xB0000000);
            ui.text(d, x + w - 1 - dw, y + thumbH - 8, Theme.TEXT);
        }
        // Status overlays
        if (m.status == MediaItem.Status.MISSING) {
            // The missing overlay is drawn over whatever preview was drawn.
            ui.rect(x + 2, y + 2, w - 4, thumbH, 0x90400000);
            ui.icon(Icons.WARNING, x + w / 2 - 4, y + thumbH / 2 - 8, Theme.DANGER);
            ui.textCentered("Missing", x + w / 2, y + thumbH / 2 + 3, Theme.DANGER);
        }
        ui.text(ui.ellipsize(m.name, w - 6), x + 3, y + thumbH + 5, Theme.TEXT);
        ui.text(ui.ellipsize(m.kind.name().toLowerCase(java.util.Locale.ROOT), w - 6), x + 3, y + thumbH + 13, Theme.TEXT_FAINT);
        if (hov) {
            ui.setHovered(id, m.name + "\n" + MediaManager.describe(m) + (m.error != null ? "\n" + m.error : "")
                + "\nDrag onto the timeline - double-click to add at the playhead");
            ui.roundBorder(x, y, w, h, 4, Theme.BORDER_LIGHT);
        }

        // Interactions: drag to timeline, double-click add
        if (m.usable()) ui.dragSource(id, x, y, w, h, m, m.name);
        else ui.press(id, x, y, w, h, 0);
        // Adds at the current playhead, passing null for the track argument, and plays the drop
        // sound.
        if (hov && ui.doubleClicked(0) && m.usable()) {
            s.addMedia(m, null, s.playhead());
            Sounds.drop();
        }
        // Right-click builds the menu fresh each time and opens it at the mouse position.
        if (hov && ui.pressed(1)) {
            ui.consumePress();
            List<Ui.MenuItem> menu = new ArrayList<>();
            // The boolean argument greys out entries whose preconditions fail, such as adding an
            // unusable item.
            menu.add(Ui.MenuItem.of("Add to timeline at playhead", "", m.usable(), () -> s.addMedia(m, null, s.playhead())));
            menu.add(Ui.MenuItem.of("Relink file…", () ->
                FilePicker.open("Locate " + m.name, Path.of(System.getProperty("user.home")),
                    FilePicker.MEDIA, "Media", false, files -> {
                        if (!files.isEmpty()) MediaManager.relink(s, m, files.get(0));
                    })));
            menu.add(Ui.MenuItem.of("Extract audio", "", m.kind == MediaKind.VIDEO && m.info.hasAudio && m.usable(),
                    () -> MediaManager.extractAudio(s, m)));
            menu.add(Ui.MenuItem.of("Create preview proxy", "", m.kind == MediaKind.VIDEO && m.usable(),
                    () -> MediaManager.createProxy(s, m)));
            menu.add(Ui.MenuItem.of("Show in folder", "", m.exists(),
                    () -> class_156.method_668().method_672(m.file().getParent().toFile())));
            menu.add(Ui.MenuItem.sep());
            menu.add(Ui.MenuItem.of("Remove from project", () -> {
                // Usage is checked when the entry is chosen, not when the menu opens.
                boolean used = s.project().allClips().stream().anyMatch(c -> m.id.equals(c.mediaId));
                // Both the media entry and every clip on any track that points at its id are
                // removed inside one named session edit.
                Runnable remove = () -> s.edit("Remove media", () -> {
                    s.project().media.remove(m);
                    for (var track : s.project().tracks) track.clips.removeIf(c -> m.id.equals(c.mediaId));
                });
                // Confirmation is asked only when clips would be lost; otherwise removal runs
                // immediately.
                if (used) ed.openDialog(new ConfirmDialog(ed, "Remove media",
                    m.name + " is used on the timeline.\nRemove it and its clips?", "Remove", remove));
                else remove.run();
            }));
            ui.openMenu("media:ctx", ui.mx, ui.my, menu);
        }
    }

    static int[] fit(int sw, int sh, int bw, int bh) {
        // The smaller of the two ratios keeps the aspect and fits both sides: 1920x1080 into 90x52
        // gives s=0.046875, so 90x50; each side is at least 1.
        double s = Math.min(bw / (double) sw, bh / (double) sh);
        return new int[]{ Math.max(1, (int)(sw * s)), Math.max(1, (int)(sh * s)) };
    }

    // ---- recordings tab -----------------------------------------------------------------------

    private void recordingsList(Ui ui, EditorSession s, int x, int y, int w, int h) {
        // The directory is listed at most every 2000 ms; any listing failure leaves an empty list
        // until the next scan.
        if (System.currentTimeMillis() - recordingsScanned > 2000) {
            recordingsScanned = System.currentTimeMillis();
            List<Path> l = new ArrayList<>();
            try (var st = java.nio.file.Files.list(ed.mc.recordingsDir)) {
                // Only replay and MP4 files are kept, sorted newest first; files whose time can't
                // be read sort last with time 0.
                st.filter(p -> p.toString().endsWith(".mcreplay") || p.toString().endsWith(".mp4"))
                    .sorted((a, b) -> Long.compare(mtime(b), mtime(a))).forEach(l::add);
            } catch (Exception ignored) {}
            // The new list replaces the old one only after it is fully built.
            recordings = l;
        }
        if (ed.mc.recorder().recording()) {
            ui.round(x + 6, y, w - 12, 24, 3, 0x50E5484D);
            // The record icon toggles colour every 500 ms while recording.
            ui.icon(Icons.RECORD, x + 10, y + 3, System.currentTimeMillis() / 500 % 2 == 0 ? Theme.DANGER : 0xFF802020);
            ui.text("Recording " + dev.zenrerex.core.time.Time.rulerLabel(
                dev.zenrerex.core.time.Time.ofMillis(ed.mc.recorder().elapsedMillis()), false), x + 24, y + 4, Theme.TEXT);
            ui.text(ed.mc.recorder().mode().label, x + 24, y + 13, Theme.TEXT_DIM);
            // The live banner takes 28 px from the top of the list area.
            y += 28; h -= 28;
        }
        int rowH = 26;
        // Every row takes 26 px plus a 2 px gap, matching the ry step below.
        scroll = Panels.scroll(ui, x, y, w, h, scroll, recordings.size() * (rowH + 2));
        ui.pushClip(x, y, w, h);
        if (recordings.isEmpty()) {
            ui.textCentered("No recordings yet", x + w / 2, y + 20, Theme.TEXT_FAINT);
            ui.textCentered("Press Record to capture one", x + w / 2, y + 32, Theme.TEXT_FAINT);
        }
        for (int i = 0; i < recordings.size(); i++) {
            Path p = recordings.get(i);
            int ry = y - scroll + i * (rowH + 2);
            if (ry + rowH < y || ry > y + h) continue;
            boolean replay = p.toString().endsWith(".mcreplay");
            String id = "rec:" + p;
            boolean hov = ui.hover(x + 4, ry, w - 8, rowH);
            ui.round(x + 4, ry, w - 8, rowH, 3, hov ? Theme.PANEL_3 : Theme.PANEL_2);
            ui.icon(replay ? Icons.CAMERA : Icons.FILM, x + 9, ry + 8, replay ? Theme.clipColor(ClipType.REPLAY) : Theme.clipColor(ClipType.VIDEO));
            ui.text(ui.ellipsize(p.getFileName().toString(), w - 40), x + 22, ry + 4, Theme.TEXT);
            String info = replay ? "Replay" : "Video";
            if (replay) {
                try {
                    dev.zenrerex.core.replay.ReplayMeta meta = preview(p);
                    // Ticks are divided by 20 for seconds: 1200 ticks shows as 60.0s, with MP
                    // appended for multiplayer recordings.
                    if (meta != null) info = String.format(java.util.Locale.ROOT, "Replay  %.1fs  r=%d%s",
                        meta.durationTicks / 20.0, meta.radius, meta.multiplayer ? "  MP" : "");
                } catch (Exception ignored) {}
            }
            ui.text(ui.ellipsize(info, w - 40), x + 22, ry + 14, Theme.TEXT_FAINT);

            // Compares each media path string against this file's absolute path to decide if it is
            // already imported.
            boolean inProject = s != null && s.project().media.stream().anyMatch(m -> m.path.equals(p.toAbsolutePath().toString()));
            if (s != null) {
                // The add button disappears once the file is in the project, but the row stays
                // draggable.
                if (!inProject && ui.iconButton(id + ":add", x + w - 20, ry + 6, 13, Icons.PLUS, "Add to project", false)) MediaManager.importFiles(s, List.of(p), null);
                // The drag area stops 30 px short of the right edge so it does not cover the add
                // button.
                ui.dragSource(id, x + 4, ry, w - 30, rowH, new FilePayload(p), p.getFileName().toString());
                if (hov) ui.setHovered(id, "Drag onto the timeline, or press + to add it to the project");
            }
        }
        ui.popClip();
    }

    /**
     * Cached replay meta lookup; unreadable files are cached as null.
     */
    private final Map<Path, dev.zenrerex.core.replay.ReplayMeta> metas = new java.util.HashMap<>();
    private dev.zenrerex.core.replay.ReplayMeta preview(Path p) {
        // A failed read yields null, which the caller treats as no details and shows the plain
        // Replay label.
        return metas.computeIfAbsent(p, k -> {
            try { return dev.zenrerex.core.replay.ReplayData.readMeta(k); } catch (Exception e) { return null; }
        });
    }

    private static long mtime(Path p) {
        // Unreadable files report 0, placing them after every dated file in the newest-first sort.
        try { return java.nio.file.Files.getLastModifiedTime(p).toMillis(); } catch (Exception e) { return 0; }
    }
}
