/*
 * Edits export settings, then runs and monitors the export job, with both views drawn by body.
 * While job is null the settings form is drawn every frame, re-filtering codecs against the chosen
 * container and probing FFmpeg for an encoder for each. start turns the chosen indices into the es
 * fields, stops playback and runs an ExportJob on a daemon thread. From then on, progress shows
 * the job's state each frame until "Back to settings" clears the job. The dialog cannot be
 * dismissed while the job runs, and close releases the frame sources.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.core.export.ExportJob;
import dev.zenrerex.core.export.ExportSettings;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.ProjectIO;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.ui.FilePicker;
import dev.zenrerex.mc.ui.Icons;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

import java.nio.file.Path;

import net.minecraft.class_156;
import net.minecraft.class_310;

/**
 * Configuration for an export, then the progress of it. Both are in one dialog: once the job has
 * started, the dialog shows its progress instead of the settings.
 *
 * <p>The codec list only offers codecs compatible with the chosen container, and marks those for
 * which no encoder was found in the FFmpeg build.
 */
public final class ExportDialog extends Dialog {
  /**
   * Filled from the form fields in start; only includeAudio and outputPath are written directly by
   * the form.
   */
  private final ExportSettings es = new ExportSettings();
  private int resIdx = 1; // 1080p
  private int fpsIdx = 1; // 30
  /**
   * Index into Container.values(). codecIdx, below, indexes the codec list rebuilt each frame from
   * the codecs compatible with that container.
   */
  private int contIdx;
  private int codecIdx;
  /**
   * Index into both the quality labels and ExportSettings.Quality.values(); 3 is the
   * custom-bitrate entry.
   */
  private int qualIdx = 2;
  /**
   * 0 exports the whole timeline, 1 exports from the in point to the out point.
   */
  private int rangeIdx;
  private double customW = 1920;
  private double customH = 1080;
  private double bitrate = 12_000;

  /**
   * While this is non-null, body draws the progress view instead of the form.
   */
  private ExportJob job;
  private Thread thread;
  /**
   * Frame sources for the current or last job; released by close or just before a new job starts.
   */
  private dev.zenrerex.mc.media.McFrameSources sources;

  /**
   * Indices 0–3 match the rows of DIMS, 4 uses the project's size and 5 uses customW and customH.
   */
  private static final String[] RES = {"720p (1280x720)", "1080p (1920x1080)", "1440p (2560x1440)", "4K (3840x2160)", "Project size", "Custom"};
  private static final int[][] DIMS = {{1280, 720}, {1920, 1080}, {2560, 1440}, {3840, 2160}};
  private static final int[] FPS = {24, 30, 60, 120, 25, 50};

  public ExportDialog(EditorScreen ed) {
    super(ed, "Export video", 380, 260);
    Project p = ed.project();
    // The project's rate is selected when FPS contains it; otherwise the index stays at 1, which
    // is 30.
    for (int i = 0; i < FPS.length; i++) if (FPS[i] == p.settings.fps) fpsIdx = i;
    // This overrides the field's initial value of 1.
    resIdx = 4; // default to the project's own size
    // The .mp4 extension is only a start: body rewrites it every frame to match the chosen
    // container.
    es.outputPath = ed.mc.exportsDir.resolve(safe(p.name) + ".mp4").toString();
    // "Whole timeline" is preselected only when neither an in point (in < 0) nor an out point (out
    // <= 0) is set.
    rangeIdx = p.inPoint < 0 && p.outPoint <= 0 ? 0 : 1;
  }

  private static String safe(String n) {
    // Each of \ / : * ? " < > | becomes an underscore, so "a/b:c" becomes "a_b_c".
    return n.replaceAll("[\\\\/:*?\"<>|]", "_");
  }

  @Override
  protected boolean dismissable() {
    // While an export runs the dialog is its status panel and the only place to cancel it from,
    // so it cannot be dismissed until the job has finished.
    return job == null || job.finished();
  }

  @Override
  public void close() {
    if (sources != null) sources.close();
    super.close();
  }

  @Override
  protected void body(Ui ui, int x, int y, int w, int h) {
    if (job != null) {
      progress(ui, x, y, w, h);
      return;
    }
    Project p = editor.project();
    final int lx = x, fx = x + 90, fw = w - 90;
    int yy = y;

    ui.text("Resolution", lx, yy + 3, Theme.TEXT_DIM);
    // With Custom selected, the dropdown gives up 110 pixels to make room for the width and height
    // fields.
    resIdx = ui.dropdown("ex:res", fx, yy, resIdx == 5 ? fw - 110 : fw, 14, RES, resIdx, null);
    if (resIdx == 5) {
      // Bounds of 16..7680 and 16..4320 are passed to the fields; odd values are rounded down to
      // even in start.
      customW = ui.number("ex:cw", fx + fw - 106, yy, 50, 14, customW, 2, 16, 7680, "%.0f", "Width");
      customH = ui.number("ex:ch", fx + fw - 52, yy, 50, 14, customH, 2, 16, 4320, "%.0f", "Height");
    }
    yy += 19;
    ui.text("Frame rate", lx, yy + 3, Theme.TEXT_DIM);
    String[] fpsL = new String[FPS.length];
    for (int i = 0; i < FPS.length; i++) fpsL[i] = FPS[i] + " FPS";
    fpsIdx = ui.dropdown("ex:fps", fx, yy, fw, 14, fpsL, fpsIdx, null);

    yy += 19;
    ui.text("Format", lx, yy + 3, Theme.TEXT_DIM);
    var conts = ExportSettings.Container.values();
    String[] contL = new String[conts.length];
    for (int i = 0; i < conts.length; i++) contL[i] = conts[i].label;
    int nc = ui.dropdown("ex:cont", fx, yy, fw, 14, contL, contIdx, "Container format");
    // Changing the container resets the codec to the first one compatible with the new container.
    if (nc != contIdx) {
      contIdx = nc;
      codecIdx = 0; // a codec valid for the old container may not be valid for the new one
    }
    ExportSettings.Container cont = conts[contIdx];

    yy += 19;
    ui.text("Codec", lx, yy + 3, Theme.TEXT_DIM);
    java.util.List<ExportSettings.Codec> codecs = new java.util.ArrayList<>();
    java.util.List<String> codecL = new java.util.ArrayList<>();
    for (ExportSettings.Codec k : ExportSettings.Codec.values()) {
      // Incompatible codecs are not listed at all; compatible ones with no encoder found stay
      // listed, marked unavailable.
      if (!ExportSettings.compatible(cont, k)) continue;
      String enc = editor.mc.hasFFmpeg() ? ExportSettings.pickEncoder(editor.mc.ffmpeg(), k) : null;
      codecs.add(k);
      codecL.add(k.label + (enc == null ? "  (unavailable)" : "  - " + enc));
    }
    // The codec list can get shorter when the container changes, so the index is clamped to the
    // last entry.
    codecIdx = Math.min(codecIdx, codecs.size() - 1);
    codecIdx = ui.dropdown("ex:codec", fx, yy, fw, 14, codecL.toArray(new String[0]), codecIdx, "Encoders found in your FFmpeg build");
    ExportSettings.Codec codec = codecs.get(codecIdx);

    yy += 19;
    ui.text("Quality", lx, yy + 3, Theme.TEXT_DIM);
    String[] q = {"Low (small file)", "Medium", "High", "Custom bitrate"};
    qualIdx = ui.dropdown("ex:q", fx, yy, qualIdx == 3 ? fw - 80 : fw, 14, q, qualIdx, null);
    if (qualIdx == 3) bitrate = ui.number("ex:br", fx + fw - 76, yy, 76, 14, bitrate, 50, 500, 200_000, "%.0f kbps", "Video bitrate");

    yy += 19;
    ui.text("Range", lx, yy + 3, Theme.TEXT_DIM);
    String[] ranges = {"Whole timeline (" + Time.timecode(p.duration(), p.settings.fps) + ")", "In to out point"};
    rangeIdx = ui.dropdown("ex:range", fx, yy, fw, 14, ranges, rangeIdx, "Set in/out points with I and O");

    yy += 19;
    es.includeAudio = ui.checkbox("ex:audio", fx, yy, "Include audio", es.includeAudio, null);

    yy += 16;
    ui.text("Output", lx, yy + 3, Theme.TEXT_DIM);
    // Keep the file extension matching the selected container.
    es.outputPath = withExtension(es.outputPath, cont.ext);
    ui.text(ui.ellipsize(Path.of(es.outputPath).getFileName().toString(), fw - 70), fx, yy + 3, Theme.TEXT);
    if (ui.button("ex:browse", fx + fw - 64, yy, 64, 14, "Browse…", Ui.Style.NORMAL)) {
      FilePicker.save("Export video", Path.of(es.outputPath), new String[] {"*." + cont.ext}, cont.label,
          path -> es.outputPath = path.toString());
    }

    yy += 20;
    boolean hasReplay = p.allClips().stream().anyMatch(c -> c.type == ClipType.REPLAY);
    // The danger-coloured message is shown when class_310.method_1551().field_1687 is null;
    // otherwise a faint note is shown.
    if (hasReplay && class_310.method_1551().field_1687 == null) {
      ui.text("Replay clips need a loaded world to render.", x, yy, Theme.DANGER);
    } else if (hasReplay) {
      ui.text("Replay clips render in-game: keep this window open.", x, yy, Theme.TEXT_FAINT);
    }

    String enc = editor.mc.hasFFmpeg() ? ExportSettings.pickEncoder(editor.mc.ffmpeg(), codec) : null;
    // Export is enabled only when FFmpeg is present and an encoder was found for the chosen codec.
    boolean ok = editor.mc.hasFFmpeg() && enc != null;
    if (!editor.mc.hasFFmpeg()) ui.text("FFmpeg not found - see Settings.", x, y + h - 30, Theme.DANGER);
    if (ui.button("ex:go", x + w - 100, y + h - 18, 100, 16, "Export", Icons.EXPORT, Ui.Style.PRIMARY, null, ok)) {
      start(p, cont, codec);
    }
    if (ui.button("ex:cancel", x + w - 184, y + h - 18, 80, 16, "Cancel", Ui.Style.NORMAL)) close();
  }

  private static String withExtension(String path, String ext) {
    // The extension is replaced only if the last dot comes after the last separator: "out/a.mp4"
    // with "mkv" gives "out/a.mkv", but "my.dir/a" gives "my.dir/a.mkv".
    int dot = path.lastIndexOf('.');
    int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    String base = dot > sep ? path.substring(0, dot) : path;
    return base + "." + ext;
  }

  private void start(Project p, ExportSettings.Container cont, ExportSettings.Codec codec) {
    int w, h;
    if (resIdx < 4) {
      w = DIMS[resIdx][0];
      h = DIMS[resIdx][1];
    } else if (resIdx == 4) {
      w = p.settings.width;
      h = p.settings.height;
    } else {
      w = (int) customW;
      h = (int) customH;
    }
    // A preset fixes the short side; the long side follows the project's aspect ratio.
    if (resIdx < 4) {
      // The scale maps the project's shorter side onto the preset height: a 1280x720 project at 4K
      // gives 2160/720 = 3, so 3840x2160; a portrait 1080x1920 project at 720p gives 720x1280.
      double sc = DIMS[resIdx][1] / (double) Math.min(p.settings.width, p.settings.height);
      w = (int) Math.round(p.settings.width * sc);
      h = (int) Math.round(p.settings.height * sc);
    }
    // Clearing the lowest bit rounds each side down to even, so 1281 becomes 1280.
    es.width = w & ~1;
    es.height = h & ~1;
    es.fps = FPS[fpsIdx];
    es.container = cont;
    es.codec = codec;
    es.quality = ExportSettings.Quality.values()[qualIdx];
    es.bitrateKbps = (int) bitrate;
    // With "In to out point", a missing in or out point becomes -1; "Whole timeline" then replaces
    // both with 0 and the project duration.
    es.rangeStart = rangeIdx == 1 && p.inPoint >= 0 ? p.inPoint : -1;
    es.rangeEnd = rangeIdx == 1 && p.outPoint > 0 ? p.outPoint : -1;
    if (rangeIdx == 0) {
      es.rangeStart = 0;
      es.rangeEnd = p.duration();
    }

    // Stop preview playback before the export starts rendering.
    editor.state.playback().stop();

    // The job receives the result of ProjectIO.deepCopy rather than the live project.
    Project snapshot = ProjectIO.deepCopy(p);
    // The sources of an earlier, finished export are released before new ones replace them.
    if (sources != null) sources.close();
    sources = dev.zenrerex.mc.media.McFrameSources.export();
    job = new ExportJob(editor.mc.ffmpeg(), snapshot, es, sources, editor.mc.audio(), editor.mc.tempDir);
    // A daemon thread does not keep the JVM alive if the game exits during an export.
    thread = new Thread(job, "ZenreRex-Export");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Redrawn every frame from the job's getters; "Back to settings" returns to the form without
   * finishing the frame.
   */
  private void progress(Ui ui, int x, int y, int w, int h) {
    ExportJob j = job;
    ExportJob.State st = j.state();
    String phase =
        switch (st) {
          case PREPARING -> "Preparing…";
          case MIXING_AUDIO -> "Mixing audio…";
          case RENDERING -> "Rendering frames…";
          case FINALIZING -> "Finishing the file…";
          case VALIDATING -> "Checking the exported file…";
          case DONE -> "Export complete";
          case FAILED -> "Export failed";
          case CANCELLED -> "Export cancelled";
        };
    ui.text(phase, x, y + 4, st == ExportJob.State.FAILED ? Theme.DANGER : st == ExportJob.State.DONE ? Theme.ACCENT : Theme.TEXT);
    ui.text(es.describe(), x, y + 16, Theme.TEXT_FAINT);

    // Progress bar with a percentage.
    int by = y + 32;
    ui.round(x, by, w, 14, 4, Theme.PANEL_3);
    double pr = j.progress();
    // The bar is never narrower than 8 pixels, so it stays visible at 0%.
    ui.round(x, by, Math.max(8, (int) (w * pr)), 14, 4, st == ExportJob.State.FAILED ? Theme.DANGER : Theme.ACCENT_DARK);
    ui.textCentered(String.format(java.util.Locale.ROOT, "%.0f%%", pr * 100), x + w / 2, by + 3, 0xFFFFFFFF);

    int ly = by + 22;
    ui.text("Frames: " + j.framesDone() + " / " + j.totalFrames(), x, ly, Theme.TEXT_DIM);
    ui.text("Elapsed: " + fmt(j.elapsedMillis()), x + w / 2, ly, Theme.TEXT_DIM);
    ly += 11;
    long eta = j.etaMillis();
    ui.text("Encoder: " + (j.encoder().isEmpty() ? "-" : j.encoder()), x, ly, Theme.TEXT_DIM);
    ui.text("Remaining: " + (eta < 0 ? "-" : fmt(eta)), x + w / 2, ly, Theme.TEXT_DIM);
    ly += 11;
    // Frames per elapsed second: 300 frames in 10000 ms show 30.0; zero elapsed time shows 0.
    double fpsAchieved = j.elapsedMillis() > 0 ? j.framesDone() * 1000.0 / j.elapsedMillis() : 0;
    ui.text(String.format(java.util.Locale.ROOT, "Speed: %.1f frames/s", fpsAchieved), x, ly, Theme.TEXT_DIM);

    ly += 16;
    if (st == ExportJob.State.FAILED || st == ExportJob.State.CANCELLED || st == ExportJob.State.DONE) {
      for (String line : RecordDialog.wrapped(ui, j.message(), w)) {
        ui.text(line, x, ly, st == ExportJob.State.FAILED ? Theme.DANGER : Theme.TEXT);
        ly += 10;
      }
    }

    if (!j.finished()) {
      // Cancel only asks the job to stop; this view keeps showing its state until it reports
      // finished.
      if (ui.button("ex:abort", x + w - 90, y + h - 18, 90, 16, "Cancel export", Ui.Style.DANGER)) j.cancel();
    } else {
      // Announce the outcome once (the finished() branch runs every frame).
      if (!announced) {
        announced = true;
        if (st == ExportJob.State.DONE) {
          dev.zenrerex.mc.ui.Sounds.success();
          dev.zenrerex.mc.ui.Toasts.show("Export complete", j.output().getFileName().toString());
        } else if (st == ExportJob.State.FAILED) {
          dev.zenrerex.mc.ui.Toasts.error("Export failed", j.message());
        }
      }
      if (st == ExportJob.State.DONE && ui.button("ex:open", x, y + h - 18, 110, 16, "Show in folder", Icons.FOLDER, Ui.Style.NORMAL, null, true)) {
        class_156.method_668().method_672(j.output().getParent().toFile());
      }
      if (st != ExportJob.State.DONE && ui.button("ex:back", x, y + h - 18, 110, 16, "Back to settings", Ui.Style.NORMAL)) {
        // Clearing the job brings back the settings form on the next frame; the old sources are
        // kept until the next start or close.
        job = null;
        announced = false;
        return;
      }
      if (ui.button("ex:close", x + w - 80, y + h - 18, 80, 16, "Close", Ui.Style.PRIMARY)) {
        close();
      }
    }
  }

  private boolean announced;

  private static String fmt(long ms) {
    // Minutes are not wrapped into hours: 125000 ms gives "2:05" and 3700000 ms gives "61:40".
    long s = ms / 1000;
    return String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60);
  }
}
