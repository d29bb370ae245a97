// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** A screen (Screen): its size, its widgets, and the render and input calls a game loop makes. */
public abstract class class_437 {
    public int width;
    public int height;
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) {
    }

    /**
     * Stand-in: sizes the screen, drops its widgets, runs its init and then posts
     * {@link ScreenEvent.Init.Post}, as NeoForge does.
     */
    public void open(int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        method_25426();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    /** Stand-in: adds a widget (what {@link ScreenEvent.Init#addListener} does). */
    public void addChild(class_364 child) {
        children.add(child);
    }

    protected void method_25426() {
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    /** Draws the buttons' labels (the stand-in draws nothing else). */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        for (class_364 c : children) {
            if (c instanceof class_4185 b) {
                ctx.method_51433(null, b.method_25369().getString(), b.x, b.y, -1, false);
            }
        }
    }

    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /** Presses the button under the cursor, if any. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 c : children) {
            if (c instanceof class_4185 b && b.contains(mouseX, mouseY)) {
                b.method_25306();
                return true;
            }
        }
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean method_25400(char chr, int modifiers) {
        return false;
    }

    public void method_29638(List<Path> paths) {
    }

    public boolean method_25421() {
        return true;
    }

    /** Called when another screen, or none, replaces this one. */
    public void method_25432() {
    }

    /** Closes the screen. */
    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }
}
