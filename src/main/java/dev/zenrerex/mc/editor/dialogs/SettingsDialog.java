/*
 * Settings window with three tabs that mostly edit the shared config and save it. General sets the
 * FFmpeg path, interface, autosave and cache. Shortcuts rebinds keys, and while it waits for a key
 * the dialog refuses to be dismissed. AI assistants controls the MCP server and connects client
 * apps. Each tab draws from the running y offset yy, and all tabs share the Done button at the
 * bottom.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.core.mcp.McpConnections;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.ZenreRexConfig;
import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.editor.Panels;
import dev.zenrerex.mc.editor.Shortcuts;
import dev.zenrerex.mc.mcp.McpServer;
import dev.zenrerex.mc.ui.FilePicker;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Toasts;
import dev.zenrerex.mc.ui.Ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.class_156;
import org.lwjgl.glfw.GLFW;

public final class SettingsDialog extends Dialog {

    /**
     * 0 is General, 1 is Keyboard shortcuts, 2 is AI assistants, and any other value falls to the
     * shortcuts branch.
     */
    private int tab;
    /**
     * An edit buffer for the path, copied into the config only when Apply is pressed.
     */
    private String ffPath;
    /**
     * The id of the action waiting for a new key, or null when no key is being captured.
     */
    private String rebinding;
    private int scroll;

    public SettingsDialog(EditorScreen ed) {
        this(ed, false);
    }

    public SettingsDialog(EditorScreen ed, boolean shortcuts) {
        super(ed, "Settings", 440, 320);
        // The boolean constructor opens on Shortcuts when true and on General otherwise.
        tab = shortcuts ? 1 : 0;
        ffPath = ed.mc.config.ffmpegPath;
    }

    /** Open on the given tab (0 general, 1 shortcuts, 2 AI assistants). */
    public SettingsDialog(EditorScreen ed, int tab) {
        // The tab index is set after delegation, overriding the General default.
        this(ed, false);
        this.tab = tab;
    }

    @Override
    protected void body(Ui ui, int x, int y, int w, int h) {
        tab = Panels.tabs(ui, "set:tabs", x, y, w, new String[]{"General", "Keyboard shortcuts", "AI assistants"}, tab);
        int yy = y + 20;
        ZenreRexConfig c = editor.mc.config;

        if (tab == 0) {
            ui.text("FFmpeg", x, yy, Theme.ACCENT);
            yy += 12;
            ui.text("Folder or ffmpeg.exe (empty = search PATH and .minecraft/zenrerex/ffmpeg)", x, yy, Theme.TEXT_FAINT);
            yy += 11;
            ffPath = ui.textField("set:ff", x, yy, w - 140, 14, ffPath, "e.g. C:\\ffmpeg\\bin");
            if (ui.button("set:ffbrowse", x + w - 136, yy, 64, 14, "Browse…", Ui.Style.NORMAL)) {
                FilePicker.folder("FFmpeg folder", Path.of("C:/"), p -> ffPath = p.toString());
            }
            // Apply stores the path, saves, and searches for FFmpeg again. The preview is
            // invalidated whether or not FFmpeg was found.
            if (ui.button("set:fftest", x + w - 68, yy, 68, 14, "Apply", Ui.Style.PRIMARY)) {
                // A null path is stored as empty, which the hint text describes as searching PATH
                // and the ZenreRex ffmpeg folder.
                c.ffmpegPath = ffPath == null ? "" : ffPath.trim();
                c.save();
                boolean ok = editor.mc.locateFFmpeg();
                if (ok) Toasts.show("FFmpeg found", editor.mc.ffmpeg().version + " at " + editor.mc.ffmpeg().ffmpeg);
                else Toasts.error("FFmpeg not found", "Point to the folder containing ffmpeg.exe and ffprobe.exe");
                editor.state.preview().invalidate();
            }
            yy += 18;
            ui.text(editor.mc.hasFFmpeg()
                            ? "Using " + editor.mc.ffmpeg().ffmpeg + "  (" + editor.mc.ffmpeg().version + ")"
                            : "Not found",
                    x, yy, editor.mc.hasFFmpeg() ? Theme.ACCENT : Theme.DANGER);
            yy += 18;

            ui.text("Interface", x, yy, Theme.ACCENT);
            yy += 13;

            ui.text("UI scale", x, yy + 3, Theme.TEXT_DIM);
            String[] scales = {"Automatic", "1x", "2x", "3x", "4x"};
            // A stored scale outside 0..4 is clamped for display. A stored 7, for example, shows
            // as "4x", and the config changes only if the user picks another entry.
            int si = (int) Math.max(0, Math.min(4, c.uiScale));
            int ns = ui.dropdown("set:scale", x + 90, yy, 100, 14, scales, si, "Size of the editor interface");
            if (ns != si) {
                c.uiScale = ns;
                c.save();
            }
            yy += 18;

            boolean snd = ui.checkbox("set:sounds", x, yy, "Minecraft UI sounds", c.uiSounds, null);
            boolean tips = ui.checkbox("set:tips", x + 180, yy, "Beginner tips", c.showTips, null);
            // Both checkboxes are compared to the config so that a save happens only on a frame
            // where one of them changed.
            if (snd != c.uiSounds || tips != c.showTips) {
                c.uiSounds = snd;
                c.showTips = tips;
                c.save();
            }
            yy += 16;

            ui.text("Autosave every", x, yy + 3, Theme.TEXT_DIM);
            // The autosave interval is limited to 10..3600 seconds in steps of 1.
            double as = ui.number("set:autosave", x + 90, yy, 70, 14, c.autosaveSeconds, 1, 10, 3600, "%.0f s",
                    "Background autosave interval");
            // The new interval applies in memory at once. A save is attempted only on the frame
            // the field is left or committed, when a drag has already applied the value.
            if ((int) as != c.autosaveSeconds) {
                c.autosaveSeconds = (int) as;
            }
            if (ui.deactivated("set:autosave") || ui.committed("set:autosave")) c.save();
            yy += 22;

            ui.text("Storage: " + editor.mc.root, x, yy, Theme.TEXT_FAINT);
            yy += 11;
            if (ui.button("set:openroot", x, yy, 120, 14, "Open ZenreRex folder", Ui.Style.NORMAL)) {
                class_156.method_668().method_672(editor.mc.root.toFile());
            }
            if (ui.button("set:clearcache", x + 124, yy, 120, 14, "Clear media cache", Ui.Style.NORMAL)) {
                // The deletion runs as a task submitted to io(). Only regular files under the
                // thumbs folder are removed, and folders stay. Per-file failures and a failed walk
                // are ignored, so the toast appears either way.
                editor.mc.io().submit(() -> {
                    try (Stream<Path> st = Files.walk(editor.mc.cacheDir.resolve("thumbs"))) {
                        st.filter(Files::isRegularFile).forEach(p -> {
                            try {
                                Files.deleteIfExists(p);
                            } catch (Exception ignored) {
                            }
                        });
                    } catch (Exception ignored) {
                    }
                    Toasts.show("Cache", "Thumbnail cache cleared");
                });
            }
        } else if (tab == 2) {
            aiTab(ui, x, yy, w, h - (yy - y) - 22);
        } else {
            ui.text("Click a shortcut, then press the new key combination. Esc cancels.", x, yy, Theme.TEXT_FAINT);
            yy += 14;

            // 22 pixels are left free at the bottom for the Reset and Done buttons.
            int listH = h - (yy - y) - 22;
            int rowH = 14;
            // The content height is 14 pixels per action. For example, 30 actions give 420 pixels
            // to scroll through.
            scroll = Panels.scroll(ui, x, yy, w, listH, scroll, Shortcuts.ACTIONS.size() * rowH);
            ui.pushClip(x, yy, w, listH);
            for (int i = 0; i < Shortcuts.ACTIONS.size(); i++) {
                Shortcuts.Action a = Shortcuts.ACTIONS.get(i);
                int ry = yy - scroll + i * rowH;
                // Rows lying wholly above or below the clipped list are skipped.
                if (ry + rowH < yy || ry > yy + listH) continue;
                // Even rows get a faint band so alternate rows are easier to follow.
                if ((i & 1) == 0) ui.rect(x, ry, w - 6, rowH, 0x10FFFFFF);
                ui.text(a.label(), x + 4, ry + 3, Theme.TEXT);
                boolean active = a.id().equals(rebinding);
                String lab = active ? "press keys…" : Shortcuts.label(a.id());
                if (ui.button("set:sc:" + a.id(), x + w - 120, ry + 1, 112, rowH - 2, lab,
                        active ? Ui.Style.TOGGLED : Ui.Style.NORMAL)) {
                    rebinding = a.id();
                }
            }
            ui.popClip();
            // Capture the next key combination while rebinding; Esc cancels.
            if (rebinding != null) {
                // Keys are read in order. The first Esc, or the first key that specFor maps, ends
                // capture. Keys that specFor returns null for are passed over, so capture keeps
                // waiting. The Esc is taken out of the keys, so it doesn't close the dialog too.
                for (int[] k : ui.keys()) {
                    if (k[0] == GLFW.GLFW_KEY_ESCAPE) { rebinding = null; ui.keys().remove(k); break; }
                    String spec = Shortcuts.specFor(k[0], k[1]);
                    if (spec != null) {
                        // The new key combination is stored in the config shortcut map under the
                        // action id and saved at once.
                        c.shortcuts.put(rebinding, spec);
                        c.save();
                        rebinding = null;
                        break;
                    }
                }
            }
            if (ui.button("set:screset", x, y + h - 18, 120, 16, "Reset to defaults", Ui.Style.NORMAL)) {
                // Clearing the map removes every stored override in one step.
                c.shortcuts.clear();
                c.save();
            }
        }
        if (ui.button("set:close", x + w - 80, y + h - 18, 80, 16, "Done", Ui.Style.PRIMARY)) close();
    }

    /** AI assistants tab: toggle the MCP endpoint and see/fix client connections. */
    private void aiTab(Ui ui, int x, int y, int w, int h) {
        // Reads the server, its URL and the token once at the start of each frame, so a token
        // regenerated below takes effect in the client rows from the next frame.
        ZenreRex mc = editor.mc;
        McpServer server = mc.mcp();
        String url = server.url();
        String token = mc.config.mcpToken;

        ui.text("Let AI coding assistants edit with ZenreRex through the Model Context "
                + "Protocol.", x, y, Theme.TEXT_DIM);
        y += 14;

        boolean on = ui.checkbox("set:mcp:on", x, y, "MCP server", mc.config.mcpEnabled,
                "Runs only on this computer (127.0.0.1) and needs the access token");
        // Toggling saves the setting and starts or stops the server immediately.
        if (on != mc.config.mcpEnabled) {
            mc.config.mcpEnabled = on;
            mc.config.save();
            if (on) server.start(); else server.stop();
        }
        // Running takes priority over an error, and the error over Stopped.
        String state = server.running() ? "Running at " + url
                : server.error() != null ? server.error() : "Stopped";
        ui.text(ui.ellipsize(state, w - 110), x + 100, y + 1,
                server.running() ? Theme.ACCENT : server.error() != null ? Theme.DANGER : Theme.TEXT_FAINT);
        y += 16;

        ui.text("Port", x, y + 3, Theme.TEXT_DIM);
        // Ports are limited to 1024..65535.
        double port = ui.number("set:mcp:port", x + 40, y, 60, 14, mc.config.mcpPort, 1, 1024, 65535, "%.0f",
                "Restart the server after changing");
        // A port change is kept in memory only. Restart saves it and starts the server again.
        if ((int) port != mc.config.mcpPort) mc.config.mcpPort = (int) port;
        if (ui.button("set:mcp:restart", x + 106, y, 70, 14, "Restart", Ui.Style.NORMAL)) {
            mc.config.save();
            server.start();
        }
        if (ui.button("set:mcp:copy", x + 180, y, 100, 14, "Copy config", Ui.Style.NORMAL)) {
            editor.game.field_1774.method_1455(McpConnections.genericConfig(url, token));
            Toasts.show("Copied", "MCP config for other clients is on the clipboard");
        }
        if (ui.button("set:mcp:token", x + 284, y, 110, 14, "New access token", Ui.Style.NORMAL)) {
            mc.config.mcpToken = McpServer.newToken();
            mc.config.save();
            Toasts.show("New token", "Reconnect your assistants to use it");
        }
        y += 22;

        ui.text("Connections", x, y, Theme.TEXT);
        // The last-client note is shown only when a client name has been recorded.
        if (server.lastClient() != null && !server.lastClient().isEmpty()) {
            ui.textRight("last used by " + server.lastClient() + " (" + server.requests() + " requests)", x + w, y,
                    Theme.TEXT_FAINT);
        }
        y += 12;
        for (McpConnections.Client c : McpConnections.Client.values()) {
            boolean installed = McpConnections.installed(c);
            // Connection state is checked only for installed clients, so clients not found on this
            // computer always show Connect.
            boolean connected = installed && McpConnections.connected(c, url, token);
            ui.round(x, y, w, 22, 3, Theme.PANEL_2);
            ui.text(c.label, x + 6, y + 3, installed ? Theme.TEXT : Theme.TEXT_FAINT);
            McpConnections.Client share = McpConnections.sharesWith(c);
            String detail = !installed
                    ? "Not found on this computer"
                    : c.detail + (share != null ? ", same settings as " + share.label : "");
            ui.text(ui.ellipsize(detail, w - 120), x + 6, y + 12, Theme.TEXT_FAINT);
            if (connected) ui.text("Connected", x + w - 150, y + 7, Theme.ACCENT);
            String label = connected ? "Disconnect" : "Connect";
            // The button is drawn for every client, but a click acts only when the client is
            // installed.
            if (ui.button("set:mcp:" + c.name(), x + w - 80, y + 4, 74, 14, label,
                    connected ? Ui.Style.NORMAL : Ui.Style.PRIMARY) && installed) {
                try {
                    if (connected) McpConnections.disconnect(c);
                    else McpConnections.connect(c, url, token);
                    // connected still holds the state from before the action, so a disconnect
                    // shows "Disconnected" and a connect shows "Connected" with the restart hint.
                    Toasts.show(connected ? "Disconnected" : "Connected",
                            c.label + (connected ? "" : ": restart it or reload its MCP servers"));
                } catch (Exception e) {
                    Toasts.error("Could not update " + c.label, e.getMessage());
                }
            }
            y += 24;
            // Rows stop being laid out once they pass the bottom of the editor UI.
            if (y > editor.ui.height) break;
        }
    }

    @Override
    protected boolean dismissable() {
        return rebinding == null;
    }
}
