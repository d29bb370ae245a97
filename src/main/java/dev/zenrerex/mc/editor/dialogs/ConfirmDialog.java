/*
 * Asks for confirmation with one action: a multi-line message, a danger-styled confirm button and
 * a Cancel button that only closes. Confirming closes the dialog first and then runs the given
 * action.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

/**
 * “are you sure” without making the user type anything: a message, a destructive confirm button
 * and a cancel button.
 */
public final class ConfirmDialog extends Dialog {
  private final String message;
  private final String okLabel;
  private final Runnable onOk;

  public ConfirmDialog(
      EditorScreen ed, String title, String message, String okLabel, Runnable onOk) {
    // The height is 60 plus 10 per message line, so a one-line message gives 70.
    super(ed, title, 280, 60 + 10 * message.split("\n").length);
    this.message = message;
    this.okLabel = okLabel;
    this.onOk = onOk;
  }

  @Override
  protected void body(Ui ui, int x, int y, int w, int h) {
    int ly = y;
    for (String line : message.split("\n")) {
      ui.text(ui.ellipsize(line, w), x, ly, Theme.TEXT);
      ly += 10;
    }
    // The confirm button is right-aligned; Cancel sits 164 = 80 + 4 + 80 pixels from the right
    // edge, leaving a 4-pixel gap between them.
    if (ui.button("confirm:ok", x + w - 80, y + h - 18, 80, 16, okLabel, Ui.Style.DANGER)) {
      close();
      onOk.run();
    }
    if (ui.button("confirm:cancel", x + w - 164, y + h - 18, 80, 16, "Cancel", Ui.Style.NORMAL)) {
      close();
    }
  }
}
