package dev.zenrerex.mc.editor;

import dev.zenrerex.mc.ui.Icons;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;
import org.lwjgl.glfw.GLFW;

/**
 * Modal dialog shell: dimmed backdrop, centered card with title bar, body. Subclasses build the
 * form into the body area.
 */
public abstract class Dialog {
    protected final EditorScreen editor;
    public final String title;
    protected int w, h;
    boolean closed;

    protected Dialog(EditorScreen editor, String title, int w, int h) {
        this.editor = editor;
        this.title = title;
        this.w = w;
        this.h = h;
    }

    public void close() { closed = true; }

    /** Dialogs requiring an explicit choice hide the close button and ignore ESC. */
    protected boolean dismissable() { return true; }

    protected abstract void body(Ui ui, int x, int y, int w, int h);

    void draw(Ui ui) {
        // The card shrinks to keep at least 10 pixels of margin on each side of a small window.
        // The stored w and h are left unchanged, so a larger window brings back the full size.
        int dw = Math.min(w, ui.width - 20), dh = Math.min(h, ui.height - 20);
        int x = (ui.width - dw) / 2, y = (ui.height - dh) / 2;
        // Backdrop
        ui.rect(0, 0, ui.width, ui.height, 0x90000000);
        // Card with shadow
        ui.shadow(x, y, dw, dh, 6);
        ui.round(x, y, dw, dh, 6, Theme.PANEL);
        ui.roundBorder(x, y, dw, dh, 6, Theme.BORDER_LIGHT);
        // Title bar
        ui.round(x, y, dw, 20, 6, Theme.HEADER);
        // Squares off the bottom corners of the rounded title bar so it meets the card body flush.
        ui.rect(x, y + 14, dw, 6, Theme.HEADER);
        ui.blockTexture(x + 1, y + 1, dw - 2, 18, 0x0CFFFFFF);
        ui.rect(x, y + 20, dw, 1, Theme.BORDER);
        ui.text(title, x + 8, y + 6, Theme.TEXT);
        if (dismissable() && ui.iconButton("dlg:close:" + title, x + dw - 18, y + 4, 13, Icons.CLOSE, "Close", false)) {
            close();
        }
        body(ui, x + 8, y + 26, dw - 16, dh - 32);
        // ESC is ignored while anything holds focus, so pressing it inside a field does not close
        // the dialog.
        if (dismissable() && ui.keyPressed(GLFW.GLFW_KEY_ESCAPE) && ui.focused == null) close();
    }
}
