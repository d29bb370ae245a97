/*
 * Loader-independent glue called by each loader's entry points. init sets the platform and builds
 * the runtime. The tick, HUD, screen, disconnect, stop and resource-reload callbacks route game
 * events to the recorder, editor state, scene cache and self-test. Most callbacks return early
 * while the runtime singleton is absent. The two key mappings are static fields that loaders
 * obtain through keyMappings.
 */
package dev.zenrerex.mc;

import dev.zenrerex.core.util.Log;

/**
 * 与加载程序无关的客户端逻辑，由各加载程序的入口点调用。
 */
public final class ZenreRexClient {
    /**
     * Default keys are M for the editor and F7 for recording, both in category.zenrerex.
     * keyMappings() exposes the two.
     */
    public static final net.minecraft.class_304 openEditor = new net.minecraft.class_304(
            "key.zenrerex.editor", net.minecraft.class_3675.class_307.field_1668,
            org.lwjgl.glfw.GLFW.GLFW_KEY_M, "category.zenrerex");
    public static final net.minecraft.class_304 toggleRecord = new net.minecraft.class_304(
            "key.zenrerex.record", net.minecraft.class_3675.class_307.field_1668,
            org.lwjgl.glfw.GLFW.GLFW_KEY_F7, "category.zenrerex");

    private ZenreRexClient() {
    }

    public static java.util.List<net.minecraft.class_304> keyMappings() {
        return java.util.List.of(openEditor, toggleRecord);
    }

    /** 由加载程序入口点调用：设置平台并初始化 ZenreRex。 */
    public static void init(Platform platform) {
        // Must come before ZenreRex.init, whose constructor calls Platform.get().
        Platform.Holder.set(platform);
        ZenreRex mc = ZenreRex.init();
        // The FFmpeg version is read only when hasFFmpeg is true, because ffmpeg() is null
        // otherwise.
        dev.zenrerex.core.util.Log.info("ZenreRex {} on {} ready (FFmpeg: {})", platform.modVersion(),
                platform.loaderName(),
                mc.hasFFmpeg() ? mc.ffmpeg().version : "not found");
    }

    /** 每个客户端 tick 结束时调用。 */
    public static void onEndTick(net.minecraft.class_310 client) {
        ZenreRex mc = ZenreRex.get();
        if (mc == null) return;

        // The recorder ticks before the key checks, so a record toggle pressed this tick is
        // applied after this tick's onTick.
        mc.recorder().onTick();

        // The loop repeats while method_1436 reports true, and the editor screen is only opened
        // while client.field_1755 is null.
        while (openEditor.method_1436()) {
            if (client.field_1755 == null) client.method_1507(new dev.zenrerex.mc.editor.EditorScreen());
        }
        while (toggleRecord.method_1436()) mc.recorder().toggle();

        dev.zenrerex.mc.editor.EditorState st = dev.zenrerex.mc.editor.EditorState.peek();
        // While an editor state exists but another screen is shown, the state keeps ticking and
        // any running playback is stopped.
        if (st != null && !(client.field_1755 instanceof dev.zenrerex.mc.editor.EditorScreen)) {
            st.tick();
            if (st.playback().playing()) st.playback().stop();
        }

        dev.zenrerex.mc.selftest.SelfTest.tick(client);
    }

    /** 渲染录制 HUD。 */
    public static void onHud(net.minecraft.class_332 g, net.minecraft.class_9779 delta) {
        dev.zenrerex.mc.record.RecordingHud.render(g, delta);
    }

    public static void onDisconnect() {
        ZenreRex mc = ZenreRex.get();
        if (mc != null && mc.recorder().recording()) mc.recorder().stop();
    }

    public static void onStopping() {
        // The stopped flag makes repeated stop callbacks run the shutdown sequence once.
        if (stopped) return;
        stopped = true;
        // Editor state shuts down before the ZenreRex services it may use.
        dev.zenrerex.mc.editor.EditorState.shutdown();
        ZenreRex mc = ZenreRex.get();
        if (mc != null) mc.shutdown();
    }

    private static boolean stopped;

    /** 屏幕初始化时调用。在标题屏幕上添加一个打开编辑器的 {@code ZenreRex} 按钮。 */
    public static void onScreenInit(net.minecraft.class_437 screen, int w, int h,
                                    java.util.function.Consumer<net.minecraft.class_4185> add) {
        // Only the class_442 screen gets the button: with w=854 and h=480 it sits at x=531,
        // y=120+48+72+12=252, and is 60 by 20.
        if (screen instanceof net.minecraft.class_442) {
            add.accept(net.minecraft.class_4185.method_46430(
                            net.minecraft.class_2561.method_43470("ZenreRex"),
                            btn -> net.minecraft.class_310.method_1551()
                                    .method_1507(new dev.zenrerex.mc.editor.EditorScreen()))
                    .method_46434(w / 2 + 104, h / 4 + 48 + 72 + 12, 60, 20).method_46431());
        }
    }

    /** 资源重新加载后调用：重新读取 Minecraft 字体，并使场景网格缓存失效。 */
    public static void onResourceReload(net.minecraft.class_3300 manager) {
        // The font is read even if ZenreRex is not initialised yet. Mesh invalidation is deferred
        // through execute() rather than run inline.
        loadMinecraftFont(manager);
        ZenreRex mc = ZenreRex.get();
        if (mc != null) net.minecraft.class_310.method_1551().execute(() -> mc.scenes().invalidateMeshes());
    }

    /** 从 {@code textures/font/ascii.png} 读取位图字体，用于标题文字。 */
    static void loadMinecraftFont(net.minecraft.class_3300 manager) {
        try {
            java.util.Optional<net.minecraft.class_3298> res = manager.method_14486(
                    net.minecraft.class_2960.method_60656("textures/font/ascii.png"));
            // A missing resource returns early and leaves the current TextRenderer font unchanged.
            if (res.isEmpty()) return;
            try (java.io.InputStream in = res.get().method_14482()) {
                java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(in);
                // ImageIO.read returns null when no reader accepts the data, and then the existing
                // font is also kept.
                if (img != null) {
                    dev.zenrerex.core.text.TextRenderer.minecraftFont = new dev.zenrerex.core.text.BitmapFont(img);
                }
            }
        } catch (Exception e) {
            // Any read failure only logs a warning, and titles keep whatever font was set before.
            Log.warn("Minecraft font unavailable for titles: {}", e.toString());
        }
    }
}
