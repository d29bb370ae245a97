/*
 * Runs a frame-based widget layer in virtual pixels on top of the game's draw context. Window
 * events feed onPress/onRelease/onScroll/onChar/onKey between frames. Then begin() works out the
 * scale and mouse position and eats presses that only close a popup. Widgets draw and hit-test
 * against the previous frame's blocker rects and the clip stack. Finally end() runs the queued
 * overlays and the context menu, draws the drag chip and tooltip, clears per-frame input, swaps in
 * the new blockers and runs deferred actions. Memory that outlives a frame sits in string-keyed
 * maps, so ids must stay stable across frames, and every text field shares one edit buffer and
 * caret owned by the focused id.
 */
package dev.zenrerex.mc.ui;

import dev.zenrerex.core.image.ColorUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Immediate-mode widget toolkit. Widgets are drawn and hit-tested in the same
 * pass; persistent widget state (like "which button is held") is keyed by stable
 * string ids.
 *
 * Coordinates are virtual pixels (see unitPx). One frame per begin/end pair;
 * overlays (dropdowns, context menus, popups) are queued during the frame and
 * drawn last in end(), so they always sit on top.
 */
public final class Ui {

    /**
     * Containment is half-open: Rect(10,10,5,5) contains (14,14) but not (15,15), and a rect with
     * zero or negative width or height contains nothing.
     */
    public record Rect(int x, int y, int w, int h) {
        public boolean contains(int px, int py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /** A context-menu row. */
    public record MenuItem(String label, String shortcut, boolean enabled, Runnable action, boolean separator, boolean checked) {
        public static MenuItem of(String label, Runnable action) { return new MenuItem(label, "", true, action, false, false); }
        public static MenuItem of(String label, String shortcut, boolean enabled, Runnable action) { return new MenuItem(label, shortcut, enabled, action, false, false); }
        public static MenuItem check(String label, boolean checked, Runnable action) { return new MenuItem(label, "", true, action, false, checked); }
        /**
         * Separator rows have no action and are never hover- or click-tested in drawMenu; they add
         * 5 px of menu height instead of 13.
         */
        public static MenuItem sep() { return new MenuItem("", "", false, null, true, false); }
    }

    // geometry / frame state
    public final class_310 client = class_310.method_1551();
    public class_327 font;
    public class_332 ctx;
    /**
     * Set in begin() as unitPx / gui scale; dividing incoming mouse coordinates by it gives
     * virtual px.
     */
    public double ratio = 1.0; // mc units → virtual px
    /**
     * Framebuffer pixels per virtual pixel, recomputed by computeUnitPx on every begin().
     */
    public int unitPx = 2;
    public int width, height;  // virtual px
    public int mx, my;         // virtual px

    // input (resolved by window events between frames)
    private int pressX, pressY;                          // click-down position (virtual px)
    /**
     * pressed and released are edge flags cleared at the end of every frame, while down is a level
     * that persists until onRelease; index 0 is the button all widgets here test.
     */
    private final boolean[] pressed = new boolean[3];   // LMB, RMB, MMB
    private final boolean[] released = new boolean[3];
    private final boolean[] down = new boolean[3];
    private final boolean[] doubleClick = new boolean[3];
    /**
     * Shared by all three buttons, so a left press followed quickly by a right press nearby also
     * counts as a double click on the right button.
     */
    private long lastClickTime;
    private int lastClickX, lastClickY;
    /**
     * Accumulated by onScroll and reset to 0 in end(); takeScroll only marks it consumed and
     * leaves the value readable.
     */
    public double scroll;                                // consumed once by one panel
    private final StringBuilder typed = new StringBuilder();
    /**
     * Each entry is {keyCode, modifiers} in arrival order; keys() hands out this live list, which
     * end() clears.
     */
    private final List<int[]> keys = new ArrayList<>(); // {keyCode, modifiers}
    /**
     * Once pressConsumed is set, pressed(button) reports false for every button until end() resets
     * it; scrollConsumed gates scrollAvailable().
     */
    private boolean pressConsumed, scrollConsumed;

    // widget persistence
    public String active;          // button holding press
    /**
     * Only one field can be focused; its text lives in editBuffer, not with the caller, until it
     * is committed.
     */
    public String focused;         // text field / number field being edited
    private String hovered;
    /**
     * Together with hoverStart this times how long one id has stayed hovered; end() restarts the
     * timer whenever the hovered id changes, including to null.
     */
    private String lastHovered;
    private long hoverStart;
    private String tooltip;
    // edge-detect results for caller logic that mutates state during the frame
    private String activatedThisFrame;   // active changed to this id this frame
    private String deactivatedThisFrame; // left this id this frame (release outside = cancel)
    /**
     * Persistent per-id memory under keys such as id + ":open" or id + ":scroll"; nothing here
     * ever removes entries.
     */
    private final Map<String, Object> state = new HashMap<>();
    /**
     * Values produced inside overlays (a picked dropdown row, a committed colour or text) that the
     * owning widget removes and applies on its next call.
     */
    private final Map<String, Object> results = new HashMap<>();
    public Object dragPayload;
    public String dragLabel;
    /**
     * Set only when a dragSource press starts, so moving the mouse while some other widget is held
     * never produces a drag payload.
     */
    private boolean dragArmed;

    // hit-testing barrier: popup rects collected during a frame block input for
    // widgets underneath them on the following frame.
    private List<Rect> blockers = new ArrayList<>();
    /**
     * Filled during the frame and copied into blockers by end(), so a popup opened in frame N
     * blocks the widgets under it from frame N+1 on.
     */
    private final List<Rect> nextBlockers = new ArrayList<>();
    private final List<Runnable> overlays = new ArrayList<>();
    private boolean inOverlay;
    /**
     * blocked() consults only entries from this index while inOverlay is true.
     */
    private int overlayBlockersFrom;   // blockers from this index on came from popups opened in overlays

    // menu state
    private String openMenu;
    private int menuX, menuY;
    private List<MenuItem> menuItems = List.of();
    /**
     * Index 0 is the popup rect and index 1 its anchor; begin() reads it to eat an outside press
     * and then nulls it, so the owning widget must set it again every frame the popup stays open.
     */
    private Rect[] openPopup;      // the open dropdown list or colour popup and its anchor, as last drawn

    // deferred actions run at end of frame
    private Runnable deferred;

    // text-field state
    private String editBuffer = "";
    /**
     * Index into editBuffer in the range 0..length, moved by typing, paste and the arrow, Home and
     * End keys.
     */
    private int caret;
    /**
     * While true, the next typed character, Backspace, Delete or paste replaces the whole buffer.
     */
    private boolean selectAll;
    /**
     * Cleared by begin(), so committed(id) holds for exactly one frame.
     */
    private String committedId; // text field committed this frame

    /**
     * The top entry is always the intersection of every rect pushed so far.
     */
    private final Deque<Rect> clipStack = new ArrayDeque<>();

    /** Queue an action to run at end of frame, outside any modal/menu logic. */
    public void later(Runnable r) {
        // Chains in call order: later(a) then later(b) runs a, then b. end() takes the chain
        // before running it, so actions queued from inside it wait for the next frame.
        Runnable prev = deferred;
        deferred = prev == null ? r : () -> { prev.run(); r.run(); };
    }

    // input intake (call before begin())

    public void onPress(int button) {
        // Only buttons 0 to 2 are tracked; other buttons are ignored.
        if (button < 0 || button > 2) return;
        long now = System.currentTimeMillis();
        // mx and my still hold the previous begin()'s mouse position here. A press at (100,50)
        // followed 210 ms later by one at (102,51) is a double click, because both offsets are
        // under 4 and the gap is under 300 ms.
        doubleClick[button] = now - lastClickTime < 300 && Math.abs(mx - lastClickX) < 4 && Math.abs(my - lastClickY) < 4;
        lastClickTime = now;
        lastClickX = mx;
        lastClickY = my;
        pressed[button] = true;
        down[button] = true;
        // Anchor for dragMoved and number scrubbing; consumePress does not touch it.
        pressX = mx;
        pressY = my;
    }
    /**
     * If a press and its release both arrive between two frames, that frame sees pressed and
     * released set together, with down already false.
     */
    public void onRelease(int button) { if (button >= 0 && button <= 2) { released[button] = true; down[button] = false; } }
    public void onScroll(double amount) { scroll += amount; }
    /**
     * Control characters are kept here and dropped later by handleTyping.
     */
    public void onChar(char c) { typed.append(c); }
    public void onKey(int key, int mods) { keys.add(new int[]{ key, mods }); }

    /** unitPx from viewport: an override of 1 or more wins, else the largest whole
     *  factor that still leaves at least 900x520 virtual px (minimum 1). */
    public static int computeUnitPx(int fbW, int fbH, double override) {
        // A fractional override is truncated, so 1.7 gives 1.
        if (override >= 1.0) return (int) override;
        // For example, 1920x1080 gives min(2,2)=2, 3840x2160 gives min(4,4)=4, and 1600x900 gives
        // min(1,1)=1.
        int u = Math.max(1, Math.min(fbW / 900, fbH / 520));
        return Math.max(1, u);
    }

    // frame lifecycle

    /** Mouse coordinates are scaled mc-screen; one virtual pixel is unitPx
     *  framebuffer pixels, so the matrix is scaled by unitPx / gui scale. */
    public void begin(class_332 ctx, double mouseXmc, double mouseYmc, double override) {
        this.ctx = ctx;
        font = client.field_1772;
        class_1041 win = client.method_22683();
        unitPx = computeUnitPx(win.method_4489(), win.method_4506(), override);
        double guiScale = win.method_4495();
        // With unitPx 2 and gui scale 3, ratio is about 0.667, so a mouse x of 300 becomes
        // floor(300 / 0.667) = 450 virtual px.
        ratio = unitPx / guiScale;
        // A 1920 px wide framebuffer at unitPx 2 gives 960 virtual px of layout width.
        width = (int) (win.method_4489() / (double) unitPx);
        height = (int) (win.method_4506() / (double) unitPx);
        mx = (int) Math.floor(mouseXmc / ratio);
        my = (int) Math.floor(mouseYmc / ratio);

        // Saves the matrix state and scales it by ratio so every widget draws in virtual px; end()
        // calls the matching method twice, undoing this one and its own.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22905((float) ratio, (float) ratio, 1f);

        // Per-frame results start empty; widgets fill them again while they draw.
        hovered = null;
        tooltip = null;
        activatedThisFrame = null;
        deactivatedThisFrame = null;
        committedId = null;
        nextBlockers.clear();
        overlays.clear();
        // The open menu is drawn only in end(), so its rect is registered up front to keep
        // blocking the widgets under it next frame.
        if (openMenu != null) nextBlockers.add(menuRect());
        // A press outside an open menu, list or colour popup only closes it, in end(); it is eaten
        // here, before the widgets under it see it.
        if (pressed[0] && ((openMenu != null && !menuRect().contains(mx, my))
                || (openPopup != null && !openPopup[0].contains(mx, my) && !openPopup[1].contains(mx, my)))) pressConsumed = true;
        // Dropdown and colour widgets set this again while they remain open.
        openPopup = null;
    }

    /** Draw overlays (on top), fire deferred actions, reset per-frame input, flip buffers. */
    public void end() {
        ctx.method_51452();
        ctx.method_51448().method_22903();
        // Popups are raised above the panel tree.
        ctx.method_51448().method_46416(0, 0, 400);
        // While set, blocked() ignores blockers from outside overlays and textField skips its
        // click-away commit.
        inOverlay = true;
        // Any nextBlockers entries added after this point come from popups opened inside overlays,
        // such as a dropdown inside a dialog.
        int firstOverlayBlocker = nextBlockers.size();
        // Indexed loop with size re-read each pass, because a running overlay may add more
        // overlays (a nested dropdown); these run in the same end(), where a for-each would throw
        // ConcurrentModificationException.
        for (int i = 0; i < overlays.size(); i++) overlays.get(i).run();
        // Drawn after the overlays so the context menu sits above them.
        if (openMenu != null) drawMenu();
        inOverlay = false;
        // Drag chip under the cursor while a drag is in progress.
        if (dragPayload != null && dragLabel != null && down[0]) {
            // The chip is the label width plus 6 px padding per side, e.g. a 40 px label gives a
            // 52 px chip; on the release frame down[0] is already false, so no chip is drawn.
            int tw = textWidth(dragLabel) + 12;
            round(mx + 8, my + 4, tw, 14, 3, Theme.alpha(Theme.ACCENT_DARK, 0.9));
            text(dragLabel, mx + 14, my + 7, Theme.TEXT);
        }
        ctx.method_51452();
        ctx.method_51448().method_46416(0, 0, 100);
        // Hover tooltip; multi-line text is split on newlines.
        if (!suppressTooltips && tooltip != null && hovered != null && hovered.equals(lastHovered)
                && System.currentTimeMillis() - hoverStart > 450) {
            // Shown only once the same id was hovered last frame as well and more than 450 ms have
            // passed since the hover began.
            List<class_2561> lines = new ArrayList<>();
            for (String l : tooltip.split("\n")) lines.add(class_2561.method_43470(l));
            ctx.method_51434(font, lines, mx, my + 8);
        }
        ctx.method_51448().method_22909();
        ctx.method_51448().method_22909();

        // Runs after the tooltip check, so on the frame the hovered id changes no tooltip can
        // show.
        if (!Objects.equals(hovered, lastHovered)) {
            lastHovered = hovered;
            hoverStart = System.currentTimeMillis();
        }
        // A left release ends any hold and drag; dropping() and drop targets read the payload
        // during the frame, before this clears it.
        if (released[0]) {
            if (active != null) deactivatedThisFrame = active;
            active = null;
            dragPayload = null;
            dragLabel = null;
            dragArmed = false;
        }
        // Only edge flags and queued input are cleared; down stays as it is until the next
        // onRelease.
        Arrays.fill(pressed, false);
        Arrays.fill(released, false);
        Arrays.fill(doubleClick, false);
        scroll = 0;
        typed.setLength(0);
        keys.clear();
        pressConsumed = false;
        scrollConsumed = false;

        // Copied because nextBlockers is cleared and refilled in the next begin() while blockers
        // is being read.
        blockers = new ArrayList<>(nextBlockers);
        overlayBlockersFrom = firstOverlayBlocker;
        // Taken and cleared before running, so a deferred action that calls later() queues work
        // for the next frame instead of looping.
        Runnable d = deferred;
        deferred = null;
        if (d != null) d.run();
    }

    // hit testing & gesture primitives

    public boolean blocked(int px, int py) {
        // Overlays sit on top: nothing behind them blocks, only a popup opened inside one (a
        // dialog's open list) blocks that overlay's widgets under it.
        for (Rect r : inOverlay ? blockers.subList(overlayBlockersFrom, blockers.size()) : blockers)
            if (r.contains(px, py)) return true;
        return false;
    }

    /**
     * The mouse must be inside the rect and the current clip, and not under any popup rect from
     * the previous frame.
     */
    public boolean hover(int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h && !blocked(mx, my) && insideClip(mx, my);
    }

    private boolean insideClip(int px, int py) {
        // An empty clip stack means nothing clips.
        Rect c = clipStack.peek();
        return c == null || c.contains(px, py);
    }

    /**
     * Consumption covers all buttons, so consuming a left press also hides a right press in the
     * same frame.
     */
    public boolean pressed(int button) { return pressed[button] && !pressConsumed; }
    /** Press edge regardless of an earlier consumePress; for "click outside" logic. */
    public boolean pressedRaw(int button) { return pressed[button]; }
    public boolean released(int button) { return released[button]; }
    public boolean down(int button) { return down[button]; }
    /**
     * Requires the press edge of this frame but ignores consumePress, so a widget can react to a
     * double click that press() has already consumed.
     */
    public boolean doubleClicked(int button) { return doubleClick[button] && pressed[button]; }
    public void consumePress() { pressConsumed = true; }
    public boolean scrollAvailable() { return scroll != 0 && !scrollConsumed; }
    /**
     * Returns the full amount accumulated since the last frame; later scrollAvailable() calls
     * report false.
     */
    public double takeScroll() { scrollConsumed = true; return scroll; }
    public String typed() { return typed.toString(); }
    public List<int[]> keys() { return keys; }
    /** Press anchor for the current drag (virtual px); survives consumePress. */
    public int pressX() { return pressX; }
    public int pressY() { return pressY; }
    /** True once the mouse has moved > threshold px from where the button was pressed. */
    public boolean dragMoved(int threshold) {
        // Moves are checked per axis, so a diagonal of (3,3) with threshold 4 does not count as a
        // drag.
        return Math.abs(mx - pressX) > threshold || Math.abs(my - pressY) > threshold;
    }

    public boolean keyPressed(int key) {
        for (int[] k : keys) if (k[0] == key) return true;
        return false;
    }

    public boolean shift() { return isDown(GLFW.GLFW_KEY_LEFT_SHIFT) || isDown(GLFW.GLFW_KEY_RIGHT_SHIFT); }
    public boolean ctrl() { return isDown(GLFW.GLFW_KEY_LEFT_CONTROL) || isDown(GLFW.GLFW_KEY_RIGHT_CONTROL); }
    public boolean alt() { return isDown(GLFW.GLFW_KEY_LEFT_ALT) || isDown(GLFW.GLFW_KEY_RIGHT_ALT); }
    public boolean isDown(int key) {
        // Reads the live key state from GLFW, not the queued keys, so modifiers count even if they
        // were pressed many frames earlier.
        return GLFW.glfwGetKey(client.method_22683().method_4490(), key) == GLFW.GLFW_PRESS;
    }

    // widget gesture helpers (persistent per-id state)

    /** Returns true this frame when mouse button was PRESSED over the rect. Sets active. */
    public boolean press(String id, int x, int y, int w, int h, int button) {
        // Marks the widget hovered; on a press it becomes active and the press is consumed, so
        // widgets drawn later this frame do not react to the same press.
        if (hover(x, y, w, h)) {
            hovered = id;
            if (pressed(button)) {
                active = id;
                activatedThisFrame = id;
                consumePress();
                // Pressing any other widget commits the text field being edited, which makes
                // committed(focusedId) true this frame.
                if (focused != null && !focused.equals(id)) commitFocus();
                return true;
            }
        }
        return false;
    }

    public boolean isActive(String id) { return id.equals(active); }
    public boolean activated(String id) { return id.equals(activatedThisFrame); }
    /**
     * Also true on the release frame itself, while active still holds the id until end() clears
     * it.
     */
    public boolean deactivated(String id) { return id.equals(deactivatedThisFrame) || (id.equals(active) && released[0]); }
    public boolean isHovered(String id) { return id.equals(hovered); }

    /** For custom widgets that do their own hit testing. */
    public void setHovered(String id, String tip) { hovered = id; tooltip = tip; }

    /** Replace the hover tooltip; null leaves the current one unchanged. */
    public void tooltip(String tip) { if (tip != null) tooltip = tip; }

    /** Click helper: returns true once on mouse release over rect, for widget `id`. */
    public boolean clicked(String id, int x, int y, int w, int h) {
        // press() records the hold; the click fires only on the left release frame and only if the
        // mouse is still over the rect. Pressing, dragging off and releasing outside returns false
        // and just ends the hold.
        press(id, x, y, w, h, 0);
        if (hover(x, y, w, h)) hovered = id;
        if (id.equals(active) && released[0]) {
            boolean over = hover(x, y, w, h);
            active = null;
            deactivatedThisFrame = id;
            return over;
        }
        return false;
    }

    /**
     * Unchecked cast; a value stored under the id with a different type throws ClassCastException
     * at the caller. def is returned only when the key is absent, so a stored null is returned as
     * null.
     */
    @SuppressWarnings("unchecked")
    public <T> T state(String id, T def) { return (T) state.getOrDefault(id, def); }
    public void setState(String id, Object v) { state.put(id, v); }

    // drawing primitives

    public void rect(int x, int y, int w, int h, int color) {
        // Skips empty sizes and colours whose alpha byte is 0, e.g. 0x00FFFFFF or the GHOST button
        // background.
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) return;
        ctx.method_25294(x, y, x + w, y + h, color);
    }

    public void border(int x, int y, int w, int h, int color) {
        // Top and bottom edges span the full width, while the sides are shortened by one pixel at
        // each end so corners are drawn once and translucent colours do not double up.
        rect(x, y, w, 1, color);
        rect(x, y + h - 1, w, 1, color);
        rect(x, y + 1, 1, h - 2, color);
        rect(x + w - 1, y + 1, 1, h - 2, color);
    }

    /** Rounded rect (scanline-approximated). r in virtual px. */
    public void round(int x, int y, int w, int h, int r, int color) {
        // The radius is clamped to half the shorter side, e.g. w=20, h=10, r=8 gives r=5.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) { rect(x, y, w, h, color); return; }
        for (int i = 0; i < r; i++) {
            // Top and bottom bands: distance from the corner circle's center row.
            double dy = r - i - 0.5;
            // Inset per scanline from the circle equation at the row's centre: for r=3, row 0 has
            // dy=2.5 and inset round(3-1.658)=1, while rows 1 and 2 round to 0.
            int inset = (int) Math.round(r - Math.sqrt(r * r - dy * dy));
            rect(x + inset, y + i, w - 2 * inset, 1, color);
            rect(x + inset, y + h - 1 - i, w - 2 * inset, 1, color);
        }
        // Middle band between the rounded top and bottom strips.
        rect(x, y + r, w, h - 2 * r, color);
    }

    public void roundBorder(int x, int y, int w, int h, int r, int color) {
        // Flat edges plus corner arc segments spanning the scanline inset of
        // each row and the row after it.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        // Flat edges start r px in from each corner and leave the corner area to the arc segments
        // below.
        rect(x + r, y, w - 2 * r, 1, color);
        rect(x + r, y + h - 1, w - 2 * r, 1, color);
        rect(x, y + r, 1, h - 2 * r, color);
        rect(x + w - 1, y + r, 1, h - 2 * r, color);
        for (int i = 0; i < r; i++) {
            double dy = r - i - 0.5;
            int inset = (int) Math.round(r - Math.sqrt(r * r - dy * dy));
            // next is the following row's inset, and 0 on the last row. For r=4 the insets are
            // 2,1,0,0, so rows 0 to 3 draw 1 px segments starting at x+1, x+0, x+0 and x+0; len is
            // at least 1 so the arc never has a gap.
            int next = i + 1 < r ? (int) Math.round(r - Math.sqrt(r * r - Math.pow(r - i - 1.5, 2))) : 0;
            int len = Math.max(1, inset - next);
            rect(x + next, y + i, len, 1, color);
            rect(x + w - next - len, y + i, len, 1, color);
            rect(x + next, y + h - 1 - i, len, 1, color);
            rect(x + w - next - len, y + h - 1 - i, len, 1, color);
        }
    }

    /** Cheap layered shadow under popups. */
    public void shadow(int x, int y, int w, int h, int r) {
        // Three rings of 8% black drawn from the largest (i=3) inward, so overlap darkens toward
        // the box. Each ring sits one pixel lower than it does sideways, and the innermost ring is
        // the box shifted down by 1.
        for (int i = 3; i >= 1; i--)
            round(x - i + 1, y - i + 2, w + 2 * i - 2, h + 2 * i - 2, r + i, Theme.alpha(0xFF000000, 0.08));
    }

    /** Sparse speckle texture for panel backgrounds (hashed, cheap). */
    public void blockTexture(int x, int y, int w, int h, int color) {
        // Works in 2x2 cells hashed on absolute virtual coordinates, so roughly one cell in eight
        // (low three bits zero) is filled. The pattern depends on screen position rather than
        // panel size, and cells at the right and bottom edges are cut to fit.
        for (int by = 0; by < h; by += 2)
            for (int bx = 0; bx < w; bx += 2) {
                int hsh = (x + bx) * 73856093 ^ (y + by) * 19349663;
                hsh = hsh ^ (hsh >>> 13);
                if ((hsh & 0x7) == 0) rect(x + bx, y + by, Math.min(2, w - bx), Math.min(2, h - by), color);
            }
    }

    // text helpers

    public int textWidth(String s) { return font.method_1727(s); }

    public void text(String s, int x, int y, int color) {
        // The trailing false draws without the font's drop shadow; textShadow passes true.
        ctx.method_51433(font, s, x, y, color, false);
    }

    public void textShadow(String s, int x, int y, int color) {
        ctx.method_51433(font, s, x, y, color, true);
    }

    public void textCentered(String s, int cx, int y, int color) {
        text(s, cx - textWidth(s) / 2, y, color);
    }

    public void textRight(String s, int right, int y, int color) {
        text(s, right - textWidth(s), y, color);
    }

    /**
     * null gives "", and text that fits is returned as is.
     */
    public String ellipsize(String s, int w) {
        if (s == null) return "";
        if (textWidth(s) <= w) return s;
        String e = "…";
        int ew = textWidth(e);
        // Drops one character at a time from the end until text plus "…" fits, measuring each
        // prefix; if nothing fits, the result is "…" alone.
        int n = s.length();
        while (n > 0 && textWidth(s.substring(0, n)) + ew > w) n--;
        return s.substring(0, n) + e;
    }

    // icons

    public void icon(Icons icon, int x, int y, int color) { icon(icon, x, y, color, 1); }

    public void icon(Icons icon, int x, int y, int color, int scale) {
        // pixels is read as a 9x9 row-major grid, index row * 9 + col.
        boolean[] p = icon.pixels;
        for (int row = 0; row < 9; row++) {
            int run = -1;
            // Column 9 is treated as off so a run touching the right edge is still flushed; a row
            // like ..###.... becomes a single rect at col 2, 3 * scale wide.
            for (int col = 0; col <= 9; col++) {
                boolean on = col < 9 && p[row * 9 + col];
                if (on && run < 0) run = col;
                if (!on && run >= 0) {
                    rect(x + run * scale, y + row * scale, (col - run) * scale, scale, color);
                    run = -1;
                }
            }
        }
    }

    // scissor / clip

    public void pushClip(int x, int y, int w, int h) {
        // Each new clip is intersected with its parent: parent (0,0,100,50) and child
        // (80,40,40,40) give (80,40,20,10), and disjoint rects give zero size, which contains
        // nothing.
        Rect r = new Rect(x, y, w, h);
        Rect parent = clipStack.peek();
        if (parent != null) {
            int x1 = Math.max(r.x, parent.x), y1 = Math.max(r.y, parent.y);
            int x2 = Math.min(r.x + r.w, parent.x + parent.w), y2 = Math.min(r.y + r.h, parent.y + parent.h);
            r = new Rect(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        }
        clipStack.push(r);
        // Converted back to the context's units by ratio, with floor on the start and ceil on the
        // end so partly covered pixels stay inside.
        ctx.method_44379((int) Math.floor(r.x * ratio), (int) Math.floor(r.y * ratio),
                (int) Math.ceil((r.x + r.w) * ratio), (int) Math.ceil((r.y + r.h) * ratio));
    }

    public void popClip() {
        // Must pair with pushClip; popping an empty ArrayDeque throws NoSuchElementException.
        clipStack.pop();
        ctx.method_44380();
    }

    // button

    public enum Style { NORMAL, PRIMARY, GHOST, DANGER, TOGGLED }

    public boolean button(String id, int x, int y, int w, int h, String label, Style style) {
        return button(id, x, y, w, h, label, null, style, null, true);
    }

    public boolean button(String id, int x, int y, int w, int h, String label, Icons icon, Style style, String tip, boolean enabled) {
        // Hover is sampled before clicked() so the look reflects this frame's state; disabled
        // buttons never call clicked(), so they neither become active nor consume a press.
        boolean hov = hover(x, y, w, h);
        boolean click = enabled && clicked(id, x, y, w, h);
        if (hov) setHovered(id, tip);

        // GHOST has zero alpha and draws nothing until hover or press swaps in PANEL_3.
        int bg = switch (style) {
            case PRIMARY -> Theme.ACCENT_DARK;
            case DANGER -> 0xFF8E2A2E;
            case TOGGLED -> 0xFF2F4A2A;
            case GHOST -> 0;
            default -> Theme.PANEL_3;
        };
        if (!enabled) bg = Theme.alpha(bg, 0.5);
        else if (isActive(id)) bg = Theme.darken(bg == 0 ? Theme.PANEL_3 : bg, 0.15);
        else if (hov) bg = bg == 0 ? Theme.PANEL_3 : Theme.brighten(bg, 0.08);
        round(x, y, w, h, 3, bg);
        if (style == Style.TOGGLED) roundBorder(x, y, w, h, 3, Theme.ACCENT_DARK);

        int fg = !enabled ? Theme.TEXT_FAINT : (style == Style.PRIMARY ? 0xFFFFFFFF : Theme.TEXT);
        // Icon only: centred. Icon with label: icon and text are centred as one block 12 px wider
        // than the text, e.g. w=80 with 40 px text gives tw=52 and the icon at x+14. Label only:
        // cut to w-6.
        if (icon != null && (label == null || label.isEmpty())) {
            icon(icon, x + (w - 9) / 2, y + (h - 9) / 2, fg);
        } else if (icon != null) {
            int tw = textWidth(label) + 12;
            int sx = x + (w - tw) / 2;
            icon(icon, sx, y + (h - 9) / 2, fg);
            text(label, sx + 12, y + (h - 8) / 2, fg);
        } else if (label != null) {
            textCentered(ellipsize(label, w - 6), x + w / 2, y + (h - 8) / 2, fg);
        }
        if (click) Sounds.click();
        return click;
    }

    public boolean iconButton(String id, int x, int y, int size, Icons icon, String tip, boolean toggled) {
        return iconButton(id, x, y, size, icon, tip, toggled, true);
    }

    public boolean iconButton(String id, int x, int y, int size, Icons icon, String tip, boolean toggled, boolean enabled) {
        boolean hov = hover(x, y, size, size);
        boolean click = enabled && clicked(id, x, y, size, size);
        if (hov) setHovered(id, tip);
        // A toggled background wins over the pressed and hover backgrounds, even when the button
        // is disabled.
        if (toggled) round(x, y, size, size, 3, 0xFF2F4A2A);
        else if (enabled && isActive(id)) round(x, y, size, size, 3, Theme.PRESSED);
        else if (enabled && hov) round(x, y, size, size, 3, Theme.HOVER);
        int fg = !enabled ? Theme.TEXT_FAINT : toggled ? Theme.ACCENT : (hov ? Theme.TEXT : Theme.TEXT_DIM);
        icon(icon, x + (size - 9) / 2, y + (size - 9) / 2, fg);
        if (click) Sounds.click();
        return click;
    }

    /** Boolean checkbox. Returns the new value; the click rect covers box and label. */
    public boolean checkbox(String id, int x, int y, String label, boolean value, String tip) {
        // The hit rect covers the 10 px box, a 4 px gap and the label, and is 10 px tall.
        int w = 14 + textWidth(label);
        boolean hov = hover(x, y, w, 10);
        if (hov) setHovered(id, tip);
        boolean click = clicked(id, x, y, w, 10);
        round(x, y, 10, 10, 2, value ? Theme.ACCENT_DARK : Theme.PANEL_3);
        if (hov) roundBorder(x, y, 10, 10, 2, Theme.BORDER_LIGHT);
        if (value) icon(Icons.CHECK, x + 1, y + 1, 0xFFFFFFFF);
        text(label, x + 14, y + 1, Theme.TEXT);
        if (click) Sounds.click();
        // Returns the flipped value only on the click frame; the caller must store the result,
        // because nothing is kept here.
        return click ? !value : value;
    }

    // slider

    public double slider(String id, int x, int y, int w, int h, double value, double min, double max, String label, String tip) {
        boolean hov = hover(x, y, w, h);
        if (hov) setHovered(id, tip);
        press(id, x, y, w, h, 0);
        // While held, the value follows the mouse even outside the rect; t is stored unclamped and
        // clamped only when turned into a value.
        if (isActive(id) && down[0]) {
            double t = (double) (mx - x) / Math.max(1, w);
            if (shift()) { // shift: fine drag with smoothing
                double prev = state(id + ":prev", t);
                // With shift held, t moves 15% of the way to the mouse each frame: prev 0.2 and
                // mouse 0.6 give 0.26.
                t = prev + (t - prev) * 0.15;
            }
            // Stored every frame the slider is held, so the smoothing continues from the last
            // smoothed position; without shift it is reset to the raw mouse t.
            setState(id + ":prev", t);
            // For min 0, max 10, w 100 and the mouse 130 px right of x, t is 1.3, clamped to 1,
            // giving 10.
            value = min + Math.max(0, Math.min(1, t)) * (max - min);
        }
        // Double-click resets to a Double the caller stored under id + ":default" via setState;
        // any other type, or none, leaves the value alone.
        if (hov && doubleClicked(0)) {
            Object d = state(id + ":default", null);
            if (d instanceof Double dd) value = dd;
        }
        double t = (value - min) / (max - min);
        t = Math.max(0, Math.min(1, t));
        round(x, y, w, h, 3, Theme.PANEL_3);
        // The fill is at least h wide so its rounded ends never collapse at low values.
        round(x, y, Math.max(h, (int) (w * t)), h, 3, isActive(id) ? Theme.ACCENT : Theme.alpha(Theme.ACCENT_DARK, hov ? 0.95 : 0.8));
        if (label != null) text(ellipsize(label, w - 4), x + 4, y + (h - 8) / 2, Theme.TEXT);
        return value;
    }

    // numeric field (drag to scrub, double-click to type)

    public double number(String id, int x, int y, int w, int h, double value, double step, double min, double max, String fmt, String tip) {
        boolean editing = id.equals(focused);
        if (editing) {
            // While focused, the field replaces the scrub widget; text is parsed only on the
            // commit frame, and a comma is read as a decimal point ("1,5" gives 1.5).
            String s = textField(id, x, y, w, h, null, null);
            if (id.equals(committedId)) {
                try { value = Double.parseDouble(s.trim().replace(',', '.')); }
                catch (NumberFormatException ignored) {}
            }
            // Unparseable text keeps the previous value, and any result is clamped to min..max.
            return Math.max(min, Math.min(max, value));
        }
        boolean hov = hover(x, y, w, h);
        if (hov) setHovered(id, tip);
        // Snapshots the starting value and mouse x on press, so scrubbing is relative to the press
        // point rather than accumulated per frame.
        if (press(id, x, y, w, h, 0)) setState(id + ":start", new double[]{ value, mx });
        if (isActive(id) && down[0]) {
            double[] st = state(id + ":start", new double[]{ value, mx });
            double dx = mx - st[1];
            // Start 5, step 0.5, dragged 12 px right gives 11; with shift held it gives 5.6.
            value = st[0] + dx * step * (shift() ? 0.1 : 1.0);
        }
        if (hov && doubleClicked(0)) { // double-click: text edit
            // press() has already committed any other focused field this frame; the buffer is
            // formatted with Locale.ROOT so the decimal point stays '.', and clearing active stops
            // the scrub.
            focused = id;
            editBuffer = String.format(Locale.ROOT, fmt, value).trim();
            caret = editBuffer.length();
            selectAll = true;
            active = null;
        }
        value = Math.max(min, Math.min(max, value));
        round(x, y, w, h, 3, isActive(id) ? Theme.PANEL_3 : Theme.PANEL_2);
        if (hov || isActive(id)) roundBorder(x, y, w, h, 3, Theme.BORDER_LIGHT);
        String s = String.format(Locale.ROOT, fmt, value);
        textCentered(ellipsize(s, w - 4), x + w / 2, y + (h - 8) / 2, Theme.TEXT);
        // Two small dots at the sides mark the field as draggable while hovered.
        if (hov) { // drag hints
            rect(x + 2, y + h / 2 - 1, 2, 2, Theme.TEXT_FAINT);
            rect(x + w - 4, y + h / 2 - 1, 2, 2, Theme.TEXT_FAINT);
        }
        return value;
    }

    /** True the frame `id` was committed (Enter or click-away) out of a textField. */
    public boolean committed(String id) { return id.equals(committedId); }

    // text field

    public boolean editing(String id) { return id.equals(focused); }

    public void focus(String id, String initial) {
        // Commits the previous field first so its edit is not lost; selectAll makes the first
        // keystroke replace the initial text.
        if (focused != null && !focused.equals(id)) commitFocus();
        focused = id;
        editBuffer = initial == null ? "" : initial;
        caret = editBuffer.length();
        selectAll = true;
    }

    private void commitFocus() {
        if (focused != null) {
            // The buffer is parked in results under id + ":text" for textField to return;
            // committedId stays set until the next begin().
            committedId = focused;
            results.put(focused + ":text", editBuffer);
        }
        focused = null;
    }

    public void blur() { commitFocus(); }

    /** Inline single-line text field; returns current (possibly edited) value.
     *  committed(id) is true on the frame Enter / click-away commits. */
    public String textField(String id, int x, int y, int w, int h, String value, String placeholder) {
        boolean hov = hover(x, y, w, h);
        if (hov) setHovered(id, null);
        // A first click focuses and selects all; a click on the already focused field just drops
        // the select-all.
        if (hov && pressed(0)) {
            consumePress();
            if (!id.equals(focused)) focus(id, value);
            else selectAll = false;
        } else if (id.equals(focused) && pressedRaw(0) && !hov && !inOverlay) {
            // click-away commits. Inside an overlay the click belongs to the
            // overlay and must not end this edit.
            commitFocus();
            // Click-away uses pressedRaw, so it commits even when an earlier widget consumed the
            // press, and the committed text is returned at once.
            if (id.equals(committedId)) {
                Object r = results.remove(id + ":text");
                return r instanceof String s ? s : value;
            }
        }

        boolean editing = id.equals(focused);
        // Only the focused field reads typed() and keys(); other fields leave the queued input
        // alone.
        if (editing) handleTyping(id);

        round(x, y, w, h, 3, editing ? 0xFF101113 : Theme.PANEL_2);
        roundBorder(x, y, w, h, 3, editing ? Theme.ACCENT_DARK : (hov ? Theme.BORDER_LIGHT : Theme.BORDER));
        String shown = editing ? editBuffer : (value == null ? "" : value);
        // Text is clipped 2 px inside each side; the clip is popped below before any return.
        pushClip(x + 2, y, w - 4, h);
        int tx = x + 4, ty = y + (h - 8) / 2;
        if (shown.isEmpty() && !editing && placeholder != null) {
            text(placeholder, tx, ty, Theme.TEXT_FAINT);
        } else {
            // caret is clamped to the shown text's length. Caret scroll example: a field at x=0
            // with w=100 and caretX 134 gives shift = 134 - 94 = 40, so the text slides 40 px
            // left.
            int caretX = tx + textWidth(shown.substring(0, Math.min(caret, shown.length())));
            // Keep the caret visible when the text exceeds the field.
            int shift = editing ? Math.max(0, caretX - (x + w - 6)) : 0;
            if (editing && selectAll && !shown.isEmpty()) {
                rect(tx - shift, ty - 1, textWidth(shown), 10, Theme.alpha(Theme.ACCENT_2, 0.45));
            }
            text(shown, tx - shift, ty, Theme.TEXT);
            // Caret blinks on and off every 500 ms of wall-clock time.
            if (editing && System.currentTimeMillis() / 500 % 2 == 0) rect(caretX - shift, ty - 1, 1, 10, Theme.TEXT);
        }
        popClip();

        // On the commit frame, the committed text is returned; otherwise the live buffer while
        // editing, else the caller's value, which the caller must keep.
        if (id.equals(committedId)) {
            Object r = results.remove(id + ":text");
            if (r instanceof String s) return s;
        }
        return editing ? editBuffer : value;
    }

    private void handleTyping(String id) {
        String t = typed();
        if (!t.isEmpty()) {
            // All typed characters of the frame are inserted before any key in keys is handled,
            // whatever their real order.
            if (selectAll) { editBuffer = ""; caret = 0; selectAll = false; }
            for (char c : t.toCharArray()) {
                // Characters below 32 (control codes) are dropped.
                if (c >= 32) {
                    editBuffer = editBuffer.substring(0, caret) + c + editBuffer.substring(caret);
                    caret++;
                }
            }
        }
        for (int[] k : keys) {
            boolean ctrl = (k[1] & GLFW.GLFW_MOD_CONTROL) != 0;
            switch (k[0]) {
                // Escape drops focus without setting committedId, so committed(id) never fires for
                // a cancelled edit.
                case GLFW.GLFW_KEY_ESCAPE -> focused = null; // cancel keeps committedId unset
                // Enter commits, and textField then returns the text through results on the same
                // frame.
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> commitFocus();
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    if (selectAll) { editBuffer = ""; caret = 0; selectAll = false; }
                    else if (caret > 0) {
                        editBuffer = editBuffer.substring(0, caret - 1) + editBuffer.substring(caret);
                        caret--;
                    }
                }
                case GLFW.GLFW_KEY_DELETE -> {
                    if (selectAll) { editBuffer = ""; caret = 0; selectAll = false; }
                    else if (caret < editBuffer.length()) editBuffer = editBuffer.substring(0, caret) + editBuffer.substring(caret + 1);
                }
                case GLFW.GLFW_KEY_LEFT -> { caret = Math.max(0, caret - 1); selectAll = false; }
                case GLFW.GLFW_KEY_RIGHT -> { caret = Math.min(editBuffer.length(), caret + 1); selectAll = false; }
                case GLFW.GLFW_KEY_HOME -> { caret = 0; selectAll = false; }
                case GLFW.GLFW_KEY_END -> { caret = editBuffer.length(); selectAll = false; }
                // Without Ctrl these letters do nothing here; their characters arrive through
                // typed().
                case GLFW.GLFW_KEY_A -> { if (ctrl) selectAll = true; }
                // Copies the whole buffer whatever the selection state.
                case GLFW.GLFW_KEY_C -> { if (ctrl) client.field_1774.method_1455(editBuffer); }
                case GLFW.GLFW_KEY_V -> {
                    if (ctrl) {
                        // Newlines become spaces and carriage returns are removed, so "a\r\nb"
                        // pastes as "a b".
                        String clip = client.field_1774.method_1460().replace("\n", " ").replace("\r", "");
                        if (selectAll) { editBuffer = ""; caret = 0; selectAll = false; }
                        editBuffer = editBuffer.substring(0, caret) + clip + editBuffer.substring(caret);
                        caret += clip.length();
                    }
                }
                default -> {}
            }
        }
    }

    // dropdown / selector

    /** Custom-styled select. Returns new selection (or current). Options are drawn
     *  as an overlay so the list can overhang other panels. */
    public int dropdown(String id, int x, int y, int w, int h, String[] options, int selected, String tip) {
        // A row picked in the overlay last frame arrives here and overrides the caller's
        // selection, so a change shows up one frame after the release.
        Object r = results.remove(id);
        if (r instanceof Integer i) selected = i;
        // Read before the toggle; the border reflects the state at the start of this call, while
        // the list below uses the state after it.
        boolean open = Boolean.TRUE.equals(state.get(id + ":open"));
        boolean hov = hover(x, y, w, h);
        if (hov) setHovered(id, tip);
        if (clicked(id, x, y, w, h)) {
            state.put(id + ":open", !open);
            Sounds.click();
        }
        round(x, y, w, h, 3, hov ? Theme.PANEL_3 : Theme.PANEL_2);
        roundBorder(x, y, w, h, 3, open ? Theme.ACCENT_DARK : Theme.BORDER);
        // An out-of-range selection shows an empty label.
        String label = selected >= 0 && selected < options.length ? options[selected] : "";
        text(ellipsize(label, w - 16), x + 4, y + (h - 8) / 2, Theme.TEXT);
        icon(Icons.DOWN, x + w - 11, y + (h - 9) / 2, Theme.TEXT_DIM);

        if (Boolean.TRUE.equals(state.get(id + ":open"))) {
            int itemH = 12;
            // At most 12 rows are visible: 20 options give 12 * 12 + 4 = 148 px.
            int listH = Math.min(options.length, 12) * itemH + 4;
            int ly = y + h + 1;
            // Flips above the header if the list would run off the bottom, clamped to y=0.
            if (ly + listH > height) ly = Math.max(0, y - listH - 1);
            Rect rect = new Rect(x, ly, Math.max(w, 60), listH);
            // Registered as a blocker for next frame and as openPopup, so begin() can eat an
            // outside press on that frame.
            nextBlockers.add(rect);
            openPopup = new Rect[]{ rect, new Rect(x, y, w, h) };
            int listY = ly;
            // The selection is captured now; the overlay runs later in end(), after this method
            // has returned.
            int sel = selected;
            overlays.add(() -> {
                shadow(rect.x, rect.y, rect.w, rect.h, 3);
                round(rect.x, rect.y, rect.w, rect.h, 3, Theme.PANEL_2);
                roundBorder(rect.x, rect.y, rect.w, rect.h, 3, Theme.BORDER_LIGHT);
                int scrollOff = state(id + ":scroll", 0);
                int visible = (rect.h - 4) / itemH;
                if (rect.contains(mx, my) && scroll != 0) {
                    // Scrolls one row per frame in the wheel's direction, clamped to
                    // 0..options-visible; with fewer options than rows the offset stays 0. It
                    // reads the raw scroll field, so a panel that took the scroll earlier does not
                    // stop it.
                    scrollOff = Math.max(0, Math.min(options.length - visible, scrollOff - (int) Math.signum(scroll)));
                    state.put(id + ":scroll", scrollOff);
                    scrollConsumed = true;
                }
                for (int i = 0; i < visible && i + scrollOff < options.length; i++) {
                    int idx = i + scrollOff;
                    int iy = listY + 2 + i * itemH;
                    boolean rowHov = mx >= rect.x && mx < rect.x + rect.w && my >= iy && my < iy + itemH;
                    if (rowHov) rect(rect.x + 2, iy, rect.w - 4, itemH, Theme.HOVER);
                    if (idx == sel) rect(rect.x + 2, iy + 2, 2, itemH - 4, Theme.ACCENT);
                    text(ellipsize(options[idx], rect.w - 12), rect.x + 7, iy + 2, idx == sel ? Theme.ACCENT : Theme.TEXT);
                    // Selection happens on release, so pressing the header, dragging into the list
                    // and releasing on a row picks that row.
                    if (rowHov && released[0]) {
                        results.put(id, idx);
                        state.put(id + ":open", false);
                        Sounds.click();
                    }
                }
                // A press outside both list and header closes the list and consumes the press; a
                // press on the header is left to clicked(), which toggles it.
                if (pressed[0] && !rect.contains(mx, my) && !new Rect(x, y, w, h).contains(mx, my)) {
                    state.put(id + ":open", false);
                    pressConsumed = true;
                }
            });
        }
        return selected;
    }

    // color picker (SV square, hue/alpha strips + hex). Returns new ARGB (possibly unchanged).

    /** Compact swatch + popup picker. Draws checkerboard for alpha. */
    public int color(String id, int x, int y, int w, int h, int argb, String tip) {
        Object r = results.remove(id);
        // A colour committed in the popup last frame replaces the caller's argb here.
        if (r instanceof Integer i) argb = i;
        boolean hov = hover(x, y, w, h);
        if (hov) setHovered(id, tip);
        if (clicked(id, x, y, w, h)) {
            state.put(id + ":open", !Boolean.TRUE.equals(state.get(id + ":open")));
            // Opening reseeds the HSV state from the current colour.
            state.put(id + ":hsv", rgbToHsv(argb));
        }
        // checkerboard + swatch
        rect(x, y, w, h, 0xFFBBBBBB);
        // Checkerboard of 4 px cells, odd rows offset by 4, so the swatch's alpha is visible over
        // it.
        for (int cy = 0; cy < h; cy += 4)
            for (int cx = (cy / 4) % 2 * 4; cx < w; cx += 8)
                rect(x + cx, y + cy, Math.min(4, w - cx), Math.min(4, h - cy), 0xFF888888);
        rect(x, y, w, h, argb);
        border(x, y, w, h, hov ? Theme.BORDER_LIGHT : Theme.BORDER);

        if (Boolean.TRUE.equals(state.get(id + ":open"))) {
            int pw = 120, ph = 112;
            // Popup is 120x112, pulled left to stay on screen and flipped above the swatch when it
            // would overflow the bottom.
            int px = Math.min(x, width - pw - 4);
            int py = y + h + 2;
            if (py + ph > height) py = y - ph - 2;
            Rect rect = new Rect(px, py, pw, ph);
            nextBlockers.add(rect);
            openPopup = new Rect[]{ rect, new Rect(x, y, w, h) };
            int popupY = py;
            int cur = argb;
            // The overlay captures the colour as of this frame; its edits come back through
            // results.
            overlays.add(() -> colorPicker(id, rect, px, popupY, cur, new Rect(x, y, w, h)));
        }
        return argb;
    }

    private void colorPicker(String id, Rect rect, int px, int py, int cur, Rect anchor) {
        // HSV is kept as a float[] in state, edited in place and stored back each frame, so hue
        // survives when saturation or value is 0; alpha comes from cur instead.
        float[] hsv = state(id + ":hsv", rgbToHsv(cur)); // h 0-360, s/v 0-1
        int alpha = (cur >>> 24);
        shadow(rect.x, rect.y, rect.w, rect.h, 3);
        round(rect.x, rect.y, rect.w, rect.h, 3, Theme.PANEL_2);
        roundBorder(rect.x, rect.y, rect.w, rect.h, 3, Theme.BORDER_LIGHT);

        int sx = px + 4, sy = py + 4;
        // The saturation/value square is drawn as 36 columns of 2 px; each column shades from the
        // hue at saturation i/size and full value down to black.
        int size = 72;
        // saturation/value square
        for (int i = 0; i < size; i += 2) {
            float s = (float) i / size;
            int top = hsvToRgb(hsv[0], s, 1f);
            ctx.method_25296(sx + i, sy, sx + i + 2, sy + size, top, 0xFF000000);
        }
        // s=0.5 and v=0.25 put the marker at sx+36, sy+54.
        int cx = sx + (int) (hsv[1] * size), cy = sy + (int) ((1 - hsv[2]) * size);
        border(cx - 2, cy - 2, 5, 5, 0xFFFFFFFF);
        // hue strip
        int hx = sx + size + 6;
        // One 1 px row per hue step: 72 rows span 0..360, 5 degrees each.
        for (int i = 0; i < size; i++) rect(hx, sy + i, 10, 1, hsvToRgb((float) i / size * 360f, 1f, 1f));
        rect(hx - 1, sy + (int) (hsv[0] / 360f * size), 12, 1, 0xFFFFFFFF);
        // alpha strip
        int ax = hx + 16;
        ctx.method_25296(ax, sy, ax + 10, sy + size, hsvToRgb(hsv[0], hsv[1], hsv[2]), 0x00000000);
        // The alpha marker sits at the top for 255 and at the bottom for 0.
        rect(ax - 1, sy + (int) ((1 - alpha / 255f) * size), 12, 1, 0xFFFFFFFF);
        boolean changed = false;
        String dragKey = id + ":pick";
        // The press picks which part is being dragged (1 square, 2 hue, 3 alpha) and keeps it in
        // state, so dragging outside that part keeps editing it; a press outside popup and swatch
        // closes the popup and consumes the press.
        if (pressed[0]) {
            if (new Rect(sx, sy, size, size).contains(mx, my)) state.put(dragKey, 1);
            else if (new Rect(hx, sy, 10, size).contains(mx, my)) state.put(dragKey, 2);
            else if (new Rect(ax, sy, 10, size).contains(mx, my)) state.put(dragKey, 3);
            else if (!rect.contains(mx, my) && !anchor.contains(mx, my)) { state.put(id + ":open", false); pressConsumed = true; }
        }
        int mode = state(dragKey, 0);
        if (down[0] && mode != 0) {
            // Mode 1 with mx-sx=18 gives s=0.25; mode 2 with my-sy=36 gives hue 180; mode 3 with
            // my-sy=18 gives alpha (1-0.25)*255 = 191.
            if (mode == 1) {
                hsv[1] = Math.max(0, Math.min(1, (float) (mx - sx) / size));
                hsv[2] = Math.max(0, Math.min(1, 1 - (float) (my - sy) / size));
            } else if (mode == 2) hsv[0] = Math.max(0, Math.min(359.9f, (float) (my - sy) / size * 360f));
            else alpha = (int) Math.max(0, Math.min(255, (1 - (float) (my - sy) / size) * 255f));
            changed = true;
        }
        // Any left release ends the drag mode.
        if (released[0]) state.put(dragKey, 0);
        state.put(id + ":hsv", hsv);

        int col = (alpha << 24) | (hsvToRgb(hsv[0], hsv[1], hsv[2]) & 0xFFFFFF);
        // Shown as eight hex digits, AARRGGBB.
        String hex = String.format("%08X", col);
        String edited = textField(id + ":hex", sx, sy + size + 6, size + 32, 14, hex, null);
        if (committed(id + ":hex")) {
            try {
                // Up to six digits get an opaque alpha: "#FF8800" gives 0xFFFF8800, and "12" gives
                // 0xFF000012. Eight digits are kept as given, and the cast keeps only the low 32
                // bits.
                long v = Long.parseLong(edited.replace("#", ""), 16);
                if (edited.replace("#", "").length() <= 6) v |= 0xFF000000L;
                col = (int) v;
                state.put(id + ":hsv", rgbToHsv(col));
                changed = true;
            } catch (NumberFormatException ignored) {}
        }
        // Handed back through results; color() applies it on its next call.
        if (changed) results.put(id, col);
    }

    static float[] rgbToHsv(int c) {
        // The alpha byte is ignored; the returned array is read as h in 0..360, then s and v in
        // 0..1.
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        return ColorUtil.rgbToHsv(r, g, b);
    }

    static int hsvToRgb(float h, float s, float v) {
        // Alpha is always 0xFF; callers mask with 0xFFFFFF when they need their own alpha.
        return ColorUtil.hsvToRgb(h, s, v, 0xFF);
    }

    // texture drawing

    /** Draw a whole `texW`x`texH` texture at (x,y), stretched to `w`x`h` virtual px. */
    public void texture(class_2960 id, int x, int y, int w, int h, int texW, int texH) {
        // The region is the whole texture: UV (0,0) and size texW x texH.
        ctx.method_25293(id, x, y, w, h, 0f, 0f, texW, texH, texW, texH);
    }

    /** Same, sampling only the (u,v,regionW,regionH) sub-rect of a larger texture
     *  and stretching it to w×h. */
    public void texture(class_2960 id, int x, int y, int w, int h, float u, float v,
                        int regionW, int regionH, int texW, int texH) {
        ctx.method_25293(id, x, y, w, h, u, v, regionW, regionH, texW, texH);
    }

    // context menu

    public void openMenu(String id, int x, int y, List<MenuItem> items) {
        // Clamp so the whole menu stays on screen.
        openMenu = id;
        // menuItems must be set before measuring, because menuWidth and menuHeight read it.
        menuItems = items;
        int w = menuWidth(), h = menuHeight();
        // With width 960 and a 150 px menu, x=900 is pulled back to 808; a 2 px margin is kept on
        // the right and bottom.
        menuX = Math.max(0, Math.min(x, width - w - 2));
        menuY = Math.max(0, Math.min(y, height - h - 2));
        Sounds.click();
    }

    public boolean menuOpen(String id) { return id.equals(openMenu); }
    public boolean anyMenuOpen() { return openMenu != null; }
    public void closeMenu() { openMenu = null; }

    private int menuWidth() {
        int w = 120;
        // At least 120 px wide; otherwise label plus shortcut plus 40 px of padding for the check
        // mark and the gap.
        for (MenuItem m : menuItems) w = Math.max(w, textWidth(m.label()) + textWidth(m.shortcut()) + 40);
        return w;
    }

    private int menuHeight() {
        int h = 4;
        // 4 px of padding plus 13 px per row and 5 px per separator.
        for (MenuItem m : menuItems) h += m.separator() ? 5 : 13;
        return h;
    }

    /**
     * Recomputed from the items on each call rather than cached.
     */
    private Rect menuRect() { return new Rect(menuX, menuY, menuWidth(), menuHeight()); }

    private void drawMenu() {
        Rect r = menuRect();
        shadow(r.x, r.y, r.w, r.h, 4);
        round(r.x, r.y, r.w, r.h, 4, Theme.PANEL_2);
        roundBorder(r.x, r.y, r.w, r.h, 4, Theme.BORDER_LIGHT);
        int y = r.y + 2;
        for (MenuItem m : menuItems) {
            if (m.separator()) { rect(r.x + 6, y + 2, r.w - 12, 1, Theme.BORDER); y += 5; continue; }
            // Row hover uses the raw mouse position, without blocked() or clip checks, since the
            // menu is drawn above everything.
            boolean hov = mx >= r.x && mx < r.x + r.w && my >= y && my < y + 13;
            if (hov && m.enabled()) round(r.x + 2, y, r.w - 4, 13, 2, Theme.alpha(Theme.ACCENT_DARK, 0.6));
            int fg = m.enabled() ? Theme.TEXT : Theme.TEXT_FAINT;
            if (m.checked()) icon(Icons.CHECK, r.x + 4, y + 2, Theme.ACCENT);
            text(m.label(), r.x + 16, y + 3, fg);
            if (!m.shortcut().isEmpty()) textRight(m.shortcut(), r.x + r.w - 7, y + 3, Theme.TEXT_FAINT);
            // The action is queued with later() so it runs after the frame's overlays, with the
            // menu already closed; return skips the remaining rows for this frame.
            if (hov && m.enabled() && released[0] && m.action() != null) {
                Runnable a = m.action();
                openMenu = null;
                Sounds.click();
                later(a);
                return;
            }
            y += 13;
        }
        // Records which menu closed and when, for menuJustClosed.
        if (pressed[0] && !r.contains(mx, my)) {
            // Closing on an outside click also eats that click.
            String was = openMenu;
            openMenu = null;
            pressConsumed = true;
            state.put("menu:closedAt", was);
            state.put("menu:closedFrame", System.nanoTime());
        }
    }

    /** True for ~50ms after drawMenu closed menu `id` on an outside click, so the
     *  same click does not immediately reopen it. */
    public boolean menuJustClosed(String id) {
        Object closedId = state.get("menu:closedAt");
        Object t = state.get("menu:closedFrame");
        // 50_000_000 ns is 50 ms, measured with nanoTime.
        return id.equals(closedId) && t instanceof Long l && System.nanoTime() - l < 50_000_000L;
    }

    // overlay submission (for cross-panel popups)

    /** Submit work to run at end-of-frame, on top of everything. `blocker` reserves
     *  popup space for hit testing on the next frame (optional). */
    public void overlay(Rect blocker, Runnable draw) {
        // Blocker rects added here take effect next frame, like the dropdown's.
        if (blocker != null) nextBlockers.add(blocker);
        overlays.add(draw);
    }

    public boolean inOverlay() { return inOverlay; }

    // drag-drop

    /** Make widget `id` a drag source: once the mouse moves more than 4px while held,
     *  shows `payload`/`label` as a chip under the cursor; drop targets consume it on release. */
    public void dragSource(String id, int x, int y, int w, int h, Object payload, String label) {
        // Arming needs a press on this widget itself, so dragging in from elsewhere never starts a
        // drag.
        if (press(id, x, y, w, h, 0)) dragArmed = true;
        if (isActive(id) && dragArmed && down[0]
                && dragMoved(4)) {
            // The payload stays set for the rest of the hold and is cleared by end() on the left
            // release.
            dragPayload = payload;
            dragLabel = label;
        }
    }

    /**
     * True only on the release frame while a payload exists; drop targets must do their own hover
     * test.
     */
    public boolean dropping() { return dragPayload != null && released[0]; }

    // local events

    public static void runAll(List<Consumer<Ui>> l, Ui ui) { for (var c : l) c.accept(ui); }

    /** When set, end() draws no hover tooltip. */
    public static volatile boolean suppressTooltips;
}
