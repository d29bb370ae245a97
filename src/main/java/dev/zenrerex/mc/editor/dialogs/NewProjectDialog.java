/*
 * Collects a project name, canvas size and frame rate, then creates the project through the editor
 * state when Create is pressed. The dropdowns store indexes, and those indexes are resolved to
 * numbers only at creation time. The welcome screen is dismissed only if creation succeeds. A
 * failure shows an error toast and leaves the dialog open so the user can retry.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Toasts;
import dev.zenrerex.mc.ui.Ui;

public final class NewProjectDialog extends Dialog {

    private String name = "My Minecraft Movie";
    /**
     * Index 1 selects the second entry of RES and DIMS, 1920 x 1080 by default.
     */
    private int res = 1;
    /**
     * Index 2 selects 30 from FPS_V.
     */
    private int fps = 2;

    /**
     * RES and DIMS are parallel arrays, so the label at index i must describe the dimensions at
     * index i. Reordering one without the other creates a canvas that doesn't match its label.
     */
    private static final String[] RES = {
            "1280 x 720 (720p)", "1920 x 1080 (1080p)", "2560 x 1440 (1440p)",
            "3840 x 2160 (4K)", "1080 x 1920 (vertical / shorts)", "1080 x 1080 (square)"};
    private static final int[][] DIMS = {
            {1280, 720}, {1920, 1080}, {2560, 1440}, {3840, 2160}, {1080, 1920}, {1080, 1080}};
    /**
     * FPS labels and FPS_V values are parallel in the same way as RES and DIMS.
     */
    private static final String[] FPS = {"24 fps (film)", "25 fps (PAL)", "30 fps", "50 fps", "60 fps", "120 fps"};
    private static final int[] FPS_V = {24, 25, 30, 50, 60, 120};

    public NewProjectDialog(EditorScreen ed) {
        super(ed, "New project", 300, 150);
    }

    @Override
    protected void body(Ui ui, int x, int y, int w, int h) {
        ui.text("Project name", x, y + 3, Theme.TEXT_DIM);
        name = ui.textField("np:name", x + 80, y, w - 80, 14, name, null);

        ui.text("Canvas", x, y + 23, Theme.TEXT_DIM);
        res = ui.dropdown("np:res", x + 80, y + 20, w - 80, 14, RES, res, "Video size; you can change it later");

        ui.text("Frame rate", x, y + 43, Theme.TEXT_DIM);
        fps = ui.dropdown("np:fps", x + 80, y + 40, w - 80, 14, FPS, fps, "Timeline frame rate");

        ui.text("Projects are saved in .minecraft/zenrerex/projects", x, y + 64, Theme.TEXT_FAINT);

        if (ui.button("np:create", x + w - 90, y + h - 18, 90, 16, "Create", Ui.Style.PRIMARY)) {
            try {
                // A blank name falls back to "Untitled", and otherwise surrounding spaces are
                // removed.
                editor.state.newProject(name.isBlank() ? "Untitled" : name.trim(),
                        DIMS[res][0], DIMS[res][1], FPS_V[fps]);
                close();
                editor.closeWelcome();
            } catch (Exception e) {
                Toasts.error("Could not create project", e.getMessage());
            }
        }
        if (ui.button("np:cancel", x + w - 174, y + h - 18, 80, 16, "Cancel", Ui.Style.NORMAL)) close();
    }
}
