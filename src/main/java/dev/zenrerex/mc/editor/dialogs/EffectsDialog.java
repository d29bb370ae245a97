/*
 * Lists effects or transitions as a scrollable tile grid, each tile showing a preview image. A
 * preview is made by applying the effect or transition to one base frame on the editor's io
 * executor, then uploading it as a texture on the thread reached through
 * class_310.method_1551().execute. Clicking a tile calls apply, which edits the session and closes
 * the dialog. close releases every uploaded texture and raises a flag, so jobs that finish
 * afterwards upload nothing.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.core.effects.EffectRegistry;
import dev.zenrerex.core.effects.Transitions;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.image.Resample;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.Transition;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.editor.Panels;
import dev.zenrerex.mc.media.FrameTexture;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;

/**
 * The effects library — a grid of every effect and transition with a live preview. The sample
 * swatch is rendered once per effect, off-thread, and cached.
 *
 * <p>Without a selected visual clip, an effect is added on a new adjustment clip at the playhead.
 */
public final class EffectsDialog extends Dialog {
  /**
   * Selects which tab is shown; it also becomes part of each preview key, so the two tabs never
   * share a texture.
   */
  private boolean transitions;
  private String search = "";
  private int scroll;
  /**
   * Uploaded preview textures, keyed by "t:" or "e:" plus the item id; the dialog owns them and
   * close releases them all.
   */
  private final Map<String, FrameTexture> previews = new HashMap<>();
  /**
   * Keys whose render job has already been started. A key stays here after its texture arrives,
   * but previews is checked first, so the lookup never reaches this set again.
   */
  private final Set<String> rendering = new HashSet<>();
  private Frame base;
  /**
   * Render jobs can complete after the dialog has gone away; this keeps them from uploading
   * textures that would never be closed.
   */
  private boolean closedFlag;

  public EffectsDialog(EditorScreen ed, boolean transitions) {
    super(ed, transitions ? "Transitions" : "Effects library", 480, 330);
    this.transitions = transitions;
    Frame last = ed.state.preview().lastFrame();
    // Previews use the last preview frame scaled to PW by PH, or the synthetic pattern when no
    // frame exists yet.
    base = last != null ? Resample.resize(last, PW, PH) : testPattern();
  }

  /** A synthetic frame to apply effects to when no preview frame is available. */
  private static Frame testPattern() {
    Frame f = new Frame(PW, PH);
    for (int y = 0; y < PH; y++) {
      for (int x = 0; x < PW; x++) {
        // Rows below 55% of PH form a gradient, rows below 62% a flat band, and the rest a second
        // flat band; with PH = 63 that is rows 0–34, 35–39 and 40–62. Addition binds tighter than
        // the shift, so the red channel is 90 + y.
        int color =
            y < PH * 0.55
                ? 0xFF000000 | (90 + y << 16) | (150 + y << 8) | 255
                : y < PH * 0.62 ? 0xFF5FAF3A : 0xFF7A5230;
        f.argb[y * PW + x] = color;
      }
    }
    // Adds a 12 by 12 block covering columns 80–91 and rows 8–19.
    for (int y = 8; y < 20; y++) for (int x = 80; x < 92; x++) f.argb[y * PW + x] = 0xFFFFF0A0;
    return f;
  }

  @Override
  public void close() {
    // Textures are released before the flag is set; a job that completes later checks the flag and
    // skips its upload.
    for (FrameTexture t : previews.values()) t.close();
    previews.clear();
    closedFlag = true;
    super.close();
  }

  @Override
  protected void body(Ui ui, int x, int y, int w, int h) {
    int t = Panels.tabs(ui, "fx:tabs", x, y, 200, new String[] {"Effects", "Transitions"}, transitions ? 1 : 0);
    transitions = t == 1;
    search = ui.textField("fx:search", x + w - 160, y, 160, 14, search, "Search…");

    EditorSession s = editor.session();
    Clip target = s == null ? null : s.primarySelection();
    int yy = y + 20;
    String hint =
        transitions
            ? (target != null && target.type.visual()
                ? "Click to add a transition at the start of \"" + target.name + "\""
                : "Select a visual clip first")
            : (target != null && target.type.visual()
                ? "Click to apply to \"" + target.name + "\""
                : "Click to add as an adjustment layer at the playhead");
    ui.text(ui.ellipsize(hint, w), x, yy, Theme.TEXT_FAINT);
    yy += 13;

    List<String[]> items = new ArrayList<>(); // id, name, category, description
    if (transitions) {
      for (var info : Transitions.ALL.values()) items.add(new String[] {info.id(), info.name(), "Transition", info.description()});
    } else {
      // Effects are filtered by the registry's own search. Transitions are filtered below by a
      // case-insensitive substring match on the name, so "fa" keeps any name containing "Fa".
      for (var e : EffectRegistry.search(search)) {
        items.add(new String[] {e.id(), e.name(), e.category(), e.description()});
      }
    }
    if (transitions && !search.isBlank()) {
      items.removeIf(
          item -> !item[1].toLowerCase(java.util.Locale.ROOT).contains(search.toLowerCase(java.util.Locale.ROOT)));
    }

    // Each tile takes PW + 6 = 118 pixels, so w = 468 gives (468 + 6) / 118 = 4 columns; the floor
    // of 1 keeps the row division defined for very narrow widths.
    int cols = Math.max(1, (w + 6) / (PW + 6));
    int tileH = PH + 24;
    int gridH = h - (yy - y);
    // Ceiling division: 9 items over 4 columns gives 3 rows.
    int rows = (items.size() + cols - 1) / cols;
    scroll = Panels.scroll(ui, x, yy, w, gridH, scroll, rows * (tileH + 6));
    ui.pushClip(x, yy, w, gridH);
    for (int i = 0; i < items.size(); i++) {
      String[] it = items.get(i);
      int tx = x + (i % cols) * (PW + 6), ty = yy - scroll + (i / cols) * (tileH + 6);
      // Tiles lying wholly above or below the visible area are skipped, so they start no preview
      // render.
      if (ty + tileH < yy || ty > yy + gridH) continue;
      boolean hov = ui.hover(tx, ty, PW + 2, tileH);
      ui.round(tx, ty, PW + 2, tileH, 4, hov ? Theme.PANEL_3 : 0xFF232529);
      // Asking for a preview starts its render on first use; until the texture is ready a dark
      // placeholder is drawn.
      FrameTexture tex = preview(it[0]);
      if (tex != null && tex.ready()) ui.texture(tex.id(), tx + 1, ty + 1, PW, PH, PW, PH);
      else ui.rect(tx + 1, ty + 1, PW, PH, 0xFF0D0E10);
      ui.text(ui.ellipsize(it[1], PW - 4), tx + 4, ty + PH + 4, Theme.TEXT);
      ui.text(it[2], tx + 4, ty + PH + 13, Theme.TEXT_FAINT);
      if (hov) ui.setHovered("fx:item:" + it[0], it[1] + "\n" + it[3]);
      if (ui.clicked("fx:item:" + it[0], tx, ty, PW + 2, tileH)) apply(s, target, transitions, it[0]);
    }
    ui.popClip();
  }

  /**
   * Transitions need a selected visual clip and replace its transitionIn. Effects go onto a
   * selected visual clip, or otherwise onto a newly added adjustment clip at the playhead, in a
   * separate undoable edit.
   */
  private void apply(EditorSession s, Clip target, boolean transitions, String id) {
    if (s == null) return;
    if (transitions) {
      if (target != null && target.type.visual()) {
        s.edit("Add transition", () -> target.transitionIn = new Transition(id, 352_800_000L));
        dev.zenrerex.mc.ui.Toasts.show("Transition added", Transitions.ALL.get(id).name());
        close();
      } else {
        dev.zenrerex.mc.ui.Toasts.error("Transition", "Select a visual clip first");
      }
      return;
    }
    dev.zenrerex.core.effects.Effect e = EffectRegistry.get(id);
    // An id the registry no longer knows is ignored without closing the dialog.
    if (e == null) return;
    if (target != null && target.type.visual()) {
      s.edit("Add " + e.name(), () -> target.effects.add(e.create()));
    } else {
      var adj = s.addGenerated(dev.zenrerex.core.project.ClipType.ADJUSTMENT, null, s.playhead(), 3_000_000L * 1_176);
      s.edit("Add " + e.name(), () -> adj.effects.add(e.create()));
    }
    dev.zenrerex.mc.ui.Toasts.show("Effect added", e.name());
    close();
  }

  private FrameTexture preview(String id) {
    String key = (transitions ? "t:" : "e:") + id;
    FrameTexture tex = previews.get(key);
    if (tex != null) return tex;
    // Set.add returns false when the key is already present, so each key gets at most one render
    // job.
    if (!rendering.add(key)) return null; // already in flight
    // The base frame and tab are captured now because the transitions field can change before the
    // job runs.
    Frame src = base;
    boolean tr = transitions;
    CompletableFuture.supplyAsync(
            () -> {
              if (tr) {
                // The second transition input is the sample with its colours inverted.
                Frame b = src.copy();
                // XOR with 0x00FFFFFF inverts the three colour channels and keeps alpha.
                for (int i = 0; i < b.argb.length; i++) b.argb[i] ^= 0x00FFFFFF;
                return Transitions.blend(id, 0, src, b, 0.5, 3L, 0.058333333333333334);
              }
              var e = EffectRegistry.get(id);
              var inst = e.create();
              return e.apply(
                  src.copy(),
                  inst,
                  new dev.zenrerex.core.effects.EffectContext(0L, 3L, 0.23333333333333334, p -> null));
            },
            editor.mc.io())
        .thenAccept(
            f ->
                class_310.method_1551()
                    .execute(
                        () -> {
                          // Uploads arriving after close are dropped, so no texture is created
                          // that close can no longer release.
                          if (closedNow()) return;
                          FrameTexture t = new FrameTexture("fxprev");
                          t.upload(f);
                          previews.put(key, t);
                        }));
    return null;
  }

  private boolean closedNow() {
    return closedFlag;
  }

  private static final int PW = 112;
  /**
   * PH = 112 * 9 / 16 = 63.
   */
  private static final int PH = PW * 9 / 16;
}
