/*
 * Maps editor action ids to key binding specs and tests GLFW key events against them. ACTIONS
 * holds the defaults, and spec() looks first for a per-action override in the mod config.
 * matches() and label() both split that spec on "+", and NAMES turns the key token into a GLFW key
 * code. specFor() goes the other way for rebind capture, building a spec from a pressed key and
 * its modifier bits. The only state here is the static NAMES table, which is filled once when the
 * class loads.
 */
package dev.zenrerex.mc.editor;

import dev.zenrerex.mc.ZenreRex;
import org.lwjgl.glfw.GLFW;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The single source of truth for keyboard shortcuts.
 * Every binding is a {@code "+"}-joined spec such as {@code "ctrl+shift+Z"} or {@code "SPACE"}.
 * Key presses are matched against a spec, and tooltips show the same spec via {@link #label(String)}.
 */
public final class Shortcuts {

    /**
     * The id is the key used both for the config override map and for the ACTIONS search. The
     * label is text for people, and defaultKey is a spec used only when the config holds no
     * override.
     */
    public record Action(String id, String label, String defaultKey) {}

    /**
     * Alternate bindings such as split2, delete2 and redo2 are separate actions with their own
     * ids, so each one is matched and rebound on its own. Every key token used in these defaults
     * has an entry in NAMES.
     */
    public static final List<Action> ACTIONS = List.of(
        new Action("play", "Play / pause", "SPACE"),
        new Action("split", "Split at playhead", "ctrl+B"),
        new Action("split2", "Split at playhead (alt)", "S"),
        new Action("delete", "Delete", "DELETE"),
        new Action("delete2", "Delete (alt)", "BACKSPACE"),
        new Action("ripple", "Ripple delete", "shift+DELETE"),
        new Action("undo", "Undo", "ctrl+Z"),
        new Action("redo", "Redo", "ctrl+Y"),
        new Action("redo2", "Redo (alt)", "ctrl+shift+Z"),
        new Action("copy", "Copy", "ctrl+C"),
        new Action("cut", "Cut", "ctrl+X"),
        new Action("paste", "Paste", "ctrl+V"),
        new Action("duplicate", "Duplicate", "ctrl+D"),
        new Action("selectAll", "Select all", "ctrl+A"),
        new Action("group", "Group clips", "ctrl+G"),
        new Action("ungroup", "Ungroup clips", "ctrl+shift+G"),
        new Action("link", "Link audio/video", "ctrl+L"),
        new Action("unlink", "Unlink audio/video", "ctrl+shift+L"),
        new Action("prevFrame", "Previous frame", "LEFT"),
        new Action("nextFrame", "Next frame", "RIGHT"),
        new Action("back1s", "Back 1 second", "shift+LEFT"),
        new Action("fwd1s", "Forward 1 second", "shift+RIGHT"),
        new Action("prevEdit", "Previous edit point", "UP"),
        new Action("nextEdit", "Next edit point", "DOWN"),
        new Action("start", "Go to start", "HOME"),
        new Action("end", "Go to end", "END"),
        new Action("zoomIn", "Zoom timeline in", "EQUAL"),
        new Action("zoomOut", "Zoom timeline out", "MINUS"),
        new Action("snap", "Toggle snapping", "N"),
        new Action("marker", "Add marker", "M"),
        new Action("in", "Set in point", "I"),
        new Action("out", "Set out point", "O"),
        new Action("save", "Save project", "ctrl+S"),
        new Action("export", "Export", "ctrl+E"),
        new Action("import", "Import media", "ctrl+I"),
        new Action("shuttleBack", "Play backwards (J)", "J"),
        new Action("shuttleStop", "Stop (K)", "K"),
        new Action("shuttleFwd", "Play forwards faster (L)", "L"),
        new Action("freeze", "Freeze frame", "shift+F"),
        new Action("camKey", "Add camera keyframe", "C"),
        new Action("fly", "Toggle preview fly camera", "V"),
        new Action("studio", "Open Camera Studio", "shift+C"),
        new Action("fullscreen", "Maximise preview", "F11")
    );

    /**
     * Maps an upper-case key token to its GLFW key code. matches() upper-cases the token before
     * the lookup, so "f11" and "F11" resolve the same.
     */
    private static final Map<String, Integer> NAMES = new HashMap<>();
    static {
        NAMES.put("SPACE", GLFW.GLFW_KEY_SPACE);
        NAMES.put("DELETE", GLFW.GLFW_KEY_DELETE);
        NAMES.put("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE);
        NAMES.put("LEFT", GLFW.GLFW_KEY_LEFT);
        NAMES.put("RIGHT", GLFW.GLFW_KEY_RIGHT);
        NAMES.put("UP", GLFW.GLFW_KEY_UP);
        NAMES.put("DOWN", GLFW.GLFW_KEY_DOWN);
        NAMES.put("HOME", GLFW.GLFW_KEY_HOME);
        NAMES.put("END", GLFW.GLFW_KEY_END);
        NAMES.put("EQUAL", GLFW.GLFW_KEY_EQUAL);
        NAMES.put("MINUS", GLFW.GLFW_KEY_MINUS);
        NAMES.put("ENTER", GLFW.GLFW_KEY_ENTER);
        NAMES.put("TAB", GLFW.GLFW_KEY_TAB);
        NAMES.put("ESCAPE", GLFW.GLFW_KEY_ESCAPE);
        // Letters, digits and F1-F12 map onto consecutive GLFW key ids.
        for (char c = 'A'; c <= 'Z'; c++) NAMES.put(String.valueOf(c), GLFW.GLFW_KEY_A + (c - 'A'));
        for (char c = '0'; c <= '9'; c++) NAMES.put(String.valueOf(c), GLFW.GLFW_KEY_0 + (c - '0'));
        // For example, "F11" maps to GLFW_KEY_F1 + 10.
        for (int i = 1; i <= 12; i++) NAMES.put("F" + i, GLFW.GLFW_KEY_F1 + i - 1);
    }

    private Shortcuts() {}

    /** The binding spec for an action (config override, else the default). */
    public static String spec(String actionId) {
        // An override stored for this id wins over the default, even if it is an empty string. In
        // that case matches() never fires and label() returns "".
        String s = ZenreRex.get().config.shortcuts.get(actionId);
        if (s != null) return s;
        // A linear search of ACTIONS. An id not listed there and not in the config yields "".
        for (Action a : ACTIONS) if (a.id.equals(actionId)) return a.defaultKey;
        return "";
    }

    /**
     * True when the key press matches the action's binding. The ctrl/shift/alt state must match
     * the spec exactly.
     */
    public static boolean matches(String actionId, int key, int mods) {
        String spec = spec(actionId);
        if (spec.isEmpty()) return false;
        boolean ctrl = false, shift = false, alt = false;
        Integer k = null;
        // Modifier words are matched case-insensitively, and any other token is taken as the key,
        // with the last one winning. For example, "ctrl+shift+Z" sets ctrl and shift, and k
        // becomes GLFW_KEY_Z.
        for (String p : spec.split("\\+")) {
            switch (p.toLowerCase(Locale.ROOT)) {
                case "ctrl" -> ctrl = true;
                case "shift" -> shift = true;
                case "alt" -> alt = true;
                default -> k = NAMES.get(p.toUpperCase(Locale.ROOT));
            }
        }
        // An unknown key token leaves k null, so the spec never matches. The modifier checks are
        // exact: pressing ctrl+shift+Z fails "ctrl+Z", because the shift bit is set while the spec
        // has no shift. Mod bits other than control, shift and alt are not looked at.
        if (k == null || k != key) return false;
        return ctrl == ((mods & GLFW.GLFW_MOD_CONTROL) != 0)
            && shift == ((mods & GLFW.GLFW_MOD_SHIFT) != 0)
            && alt == ((mods & GLFW.GLFW_MOD_ALT) != 0);
    }

    /** The spec a just-pressed key combination corresponds to, for the rebind capture. */
    public static String specFor(int key, int mods) {
        String name = null;
        // Scans every entry with no early exit, keeping the name whose code equals the pressed
        // key.
        for (Map.Entry<String, Integer> e : NAMES.entrySet()) {
            if (e.getValue() == key) { name = e.getKey(); }
        }
        // Keys with no NAMES entry give null, for example a modifier key pressed on its own.
        if (name == null) return null; // unsupported key
        StringBuilder sb = new StringBuilder();
        // Modifiers are always written in ctrl, shift, alt order before the key name, for example
        // "ctrl+shift+Z". matches() accepts them in any order.
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0) sb.append("ctrl+");
        if ((mods & GLFW.GLFW_MOD_SHIFT) != 0) sb.append("shift+");
        if ((mods & GLFW.GLFW_MOD_ALT) != 0) sb.append("alt+");
        return sb.append(name).toString();
    }

    /** A readable hint for an action's current binding ("Ctrl+B" style). */
    public static String label(String actionId) {
        String s = spec(actionId);
        if (s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String p : s.split("\\+")) {
            if (sb.length() > 0) sb.append('+');
            // Single-character tokens are kept as they are, and longer ones are capitalised. For
            // example, "shift+DELETE" becomes "Shift+Delete", "SPACE" becomes "Space", and "F11"
            // stays "F11".
            sb.append(p.length() == 1 ? p : Character.toUpperCase(p.charAt(0)) + p.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }
}
