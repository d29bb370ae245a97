/*
 * Edits a clip's text as a list of line buffers with a caret at (line, col). The constructor
 * splits the text on newlines and puts the caret at the end of the last line. Each body call
 * applies typed printable characters, then key events in order, then draws the lines and a
 * blinking caret. On Done or Ctrl+Enter the lines are joined with '\n' and written back, with the
 * clip name, in one session edit. The list never becomes empty, and col stays between 0 and the
 * current line's length.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.core.project.Clip;
import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

/** Multi-line text-clip editor (line breaks are kept in the clip's text). */
public final class TextEditDialog extends Dialog {
    private final Clip clip;
    /**
     * One builder per line; no builder holds a newline character, since breaks exist only as
     * boundaries between entries.
     */
    private final List<StringBuilder> lines = new ArrayList<>();
    /**
     * Caret row, an index into lines.
     */
    private int line;
    /**
     * Caret column, the number of characters before the caret on the current line.
     */
    private int col;

    public TextEditDialog(EditorScreen ed, Clip clip) {
        super(ed, "Edit text", 360, 200);
        this.clip = clip;
        // Limit -1 keeps trailing empty pieces, so "a\n" gives ["a", ""] and the caret lands on
        // the empty second line; empty text gives one empty line.
        for (String l : clip.text.text.split("\n", -1)) lines.add(new StringBuilder(l));
        line = lines.size() - 1;
        col = lines.get(line).length();
    }

    @Override
    protected void body(Ui ui, int x, int y, int w, int h) {
        ui.blur();
        int boxH = h - 26;
        ui.round(x, y, w, boxH, 3, 0xFF101113);
        ui.roundBorder(x, y, w, boxH, 3, Theme.ACCENT_DARK);
        boolean done = false;

        // Typed characters are applied before key events, so within one frame text typed then
        // moved past ends up before the caret.
        for (char c : ui.typed().toCharArray()) {
            // Codes below 32 (tab, newline and other control characters) are dropped here; Enter
            // arrives through keys() instead.
            if (c >= 32) {
                lines.get(line).insert(col, c);
                col++;
            }
        }
        for (int[] k : ui.keys()) {
            // Each key event is {key code, modifier bits}.
            boolean ctrl = (k[1] & GLFW.GLFW_MOD_CONTROL) != 0;
            switch (k[0]) {
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    if (ctrl) {
                        done = true; // Ctrl+Enter at any position finishes editing
                        // Continue moves on to the next key event, so keys after Ctrl+Enter in the
                        // same frame are still applied before saving.
                        continue;
                    }
                    // newline, split at the caret
                    String rest = lines.get(line).substring(col);
                    // Split at the caret: "hello" with col 2 leaves "he" here and puts "llo" on a
                    // new line below, caret at its start.
                    lines.get(line).setLength(col);
                    lines.add(line + 1, new StringBuilder(rest));
                    line++;
                    col = 0;
                }
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    if (col > 0) {
                        lines.get(line).deleteCharAt(col - 1);
                        col--;
                    } else if (line > 0) {
                        // Backspace at column 0 joins this line onto the previous one; the caret
                        // goes to the old end, e.g. "ab" + "cd" puts it at 2.
                        int prevLen = lines.get(line - 1).length();
                        lines.get(line - 1).append(lines.get(line));
                        lines.remove(line);
                        line--;
                        col = prevLen;
                    }
                }
                case GLFW.GLFW_KEY_DELETE -> {
                    if (col < lines.get(line).length()) {
                        lines.get(line).deleteCharAt(col);
                    } else if (line < lines.size() - 1) {
                        // Delete at the end of a line pulls the next line up; the caret does not
                        // move.
                        lines.get(line).append(lines.get(line + 1));
                        lines.remove(line + 1);
                    }
                }
                case GLFW.GLFW_KEY_LEFT -> {
                    if (col > 0) col--;
                    else if (line > 0) {
                        line--;
                        col = lines.get(line).length();
                    }
                }
                case GLFW.GLFW_KEY_RIGHT -> {
                    if (col < lines.get(line).length()) col++;
                    else if (line < lines.size() - 1) {
                        line++;
                        col = 0;
                    }
                }
                case GLFW.GLFW_KEY_UP -> {
                    if (line > 0) {
                        line--;
                        // Column is clamped to the shorter line, e.g. col 8 moving onto a 3-char
                        // line becomes 3, and keeps 3 after moving back.
                        col = Math.min(col, lines.get(line).length());
                    }
                }
                case GLFW.GLFW_KEY_DOWN -> {
                    if (line < lines.size() - 1) {
                        line++;
                        col = Math.min(col, lines.get(line).length());
                    }
                }
                case GLFW.GLFW_KEY_HOME -> col = 0;
                case GLFW.GLFW_KEY_END -> col = lines.get(line).length();
                case GLFW.GLFW_KEY_V -> {
                    if (ctrl) {
                        // multi-line paste: newlines preserved
                        String clipText = class_310.method_1551().field_1774.method_1460();
                        for (char c : clipText.toCharArray()) {
                            // Each '\n' splits the line exactly like Enter; '\r' fails the >= 32
                            // test, so CRLF text gives single breaks.
                            if (c == '\n') {
                                String rest = lines.get(line).substring(col);
                                lines.get(line).setLength(col);
                                lines.add(line + 1, new StringBuilder(rest));
                                line++;
                                col = 0;
                            } else if (c >= 32) lines.get(line).insert(col++, c);
                        }
                    }
                }
                default -> {
                }
            }
        }

        // render text with caret
        ui.pushClip(x + 2, y + 2, w - 4, boxH - 4);
        for (int i = 0; i < lines.size(); i++) {
            // Lines are 11 px apart; those below the box are cut off by the clip region.
            int ly = y + 5 + i * 11;
            ui.text(lines.get(i).toString(), x + 5, ly, Theme.TEXT);
            // Integer division by 500 ms makes the caret visible for half of each second.
            if (i == line && (System.currentTimeMillis() / 500) % 2 == 0)
                ui.rect(x + 5 + ui.textWidth(lines.get(i).substring(0, col)), ly - 1, 1, 10, Theme.TEXT);
        }
        ui.popClip();
        ui.text("Enter = new line   Ctrl+Enter = done", x, y + h - 14, Theme.TEXT_FAINT);
        // Ctrl+Enter sets done and takes the same save path as the button.
        if (ui.button("te:ok", x + w - 80, y + h - 18, 80, 16, "Done", Ui.Style.PRIMARY) || done) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) sb.append('\n');
                sb.append(lines.get(i));
            }
            // Joins with '\n' between lines only, so line count n gives n-1 breaks and an
            // unchanged text round-trips.
            String v = sb.toString();
            editor.session().edit("Edit text", () -> {
                clip.text.text = v;
                // The name is the text on one line, breaks replaced by spaces.
                clip.name = v.replace('\n', ' ');
            });
            close();
        }
    }
}
