/*
 * Prompts for a single line of text and passes the trimmed value to the callback. The label and
 * text field are drawn each frame. On the first frame, the focused flag causes a one-time focus
 * request on the field. Pressing OK or Enter submits, but only when the text is not blank.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

import java.util.function.Consumer;

public final class InputDialog extends Dialog {

    private final String label;
    private String value;
    private final Consumer<String> onOk;
    private boolean focused;

    public InputDialog(EditorScreen ed, String title, String label, String initial, Consumer<String> onOk) {
        super(ed, title, 260, 92);
        this.label = label;
        // A null initial value becomes empty, so the isBlank check below never sees null.
        this.value = initial == null ? "" : initial;
        this.onOk = onOk;
    }

    @Override
    protected void body(Ui ui, int x, int y, int w, int h) {
        ui.text(label, x, y, Theme.TEXT_DIM);
        if (!focused) {
            ui.focus("input:value", value);
            focused = true;
        }
        value = ui.textField("input:value", x, y + 12, w, 16, value, null);
        boolean enter = ui.committed("input:value");
        if (ui.button("input:ok", x + w - 70, y + h - 18, 70, 16, "OK", Ui.Style.PRIMARY) || enter) {
            if (!value.isBlank()) {
                // The dialog closes before the callback runs, so any dialog the callback opens is
                // not closed by this one.
                close();
                onOk.accept(value.trim());
            }
        }
        if (ui.button("input:cancel", x + w - 144, y + h - 18, 70, 16, "Cancel", Ui.Style.NORMAL)) {
            ui.blur();
            close();
        }
    }
}
