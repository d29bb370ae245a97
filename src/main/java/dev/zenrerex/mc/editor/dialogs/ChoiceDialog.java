/*
 * Shows a multi-line message above a bottom row of two equal-width buttons, the first drawn in the
 * primary style and the second in the normal style. Pressing either button closes the dialog
 * before its action runs.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

/**
 * A small message with exactly two actions, at equal weight. Whichever button is pressed closes the
 * dialog and then runs its action.
 */
public final class ChoiceDialog extends Dialog {
  private final String message;
  private final String aLabel;
  private final String bLabel;
  private final Runnable onA;
  private final Runnable onB;

  public ChoiceDialog(
      EditorScreen ed,
      String title,
      String message,
      String aLabel,
      Runnable onA,
      String bLabel,
      Runnable onB) {
    // The height grows by 10 pixels per message line, matching the 10-pixel line step in body: a
    // two-line message gives 66 + 20 = 86.
    super(ed, title, 320, 66 + 10 * message.split("\n").length);
    this.message = message;
    this.aLabel = aLabel;
    this.bLabel = bLabel;
    this.onA = onA;
    this.onB = onB;
  }

  @Override
  protected void body(Ui ui, int x, int y, int w, int h) {
    int ly = y;
    for (String line : message.split("\n")) {
      ui.text(ui.ellipsize(line, w), x, ly, Theme.TEXT);
      ly += 10;
    }
    // The two buttons share the width minus a 6-pixel gap: w = 300 gives 147 each, with the second
    // starting at x + 153.
    int bw = (w - 6) / 2;
    if (ui.button("choice:a", x, y + h - 18, bw, 16, aLabel, Ui.Style.PRIMARY)) {
      close();
      onA.run();
    }
    if (ui.button("choice:b", x + bw + 6, y + h - 18, bw, 16, bLabel, Ui.Style.NORMAL)) {
      close();
      onB.run();
    }
  }
}
