// Stand-in for Minecraft and NeoForge (not the real game or loader): the start-up and game loop
// as the mod sees them.
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_7923;
import net.minecraft.class_9779;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * The stand-in game: a real GLFW window that shows only a cleared colour, the mod loaded as
 * NeoForge loads it, and a loop of 20 ticks a second with frames in between. Input comes as
 * commands ({@link #command}), delivered to the open screen or the key bindings as the game does.
 */
public final class Game {
    private static final String MOD_CLASS = "dev.zenrerex.neoforge.ZenreRexNeoForge";
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 16_666_667L;
    private static final class_9779 DELTA = new class_9779() {};

    private final class_310 client = class_310.method_1551();
    private final long window;
    private double mouseX, mouseY;
    private long ticks, nextTick = System.nanoTime(), lastFrame;
    private boolean running = true;
    private List<class_332.Text> drawn = List.of();

    private Game(long window) {
        this.window = window;
    }

    /**
     * Opens the window, makes the game and config folders, loads the mod, runs the resource
     * reload and shows the title screen.
     */
    public static Game start(Path gameDir) throws IOException, ReflectiveOperationException {
        class_310 client = class_310.method_1551();
        client.method_22683().open("ZenreRex stand-in game");
        FMLPaths.gameDir = gameDir;
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        RegisterClientReloadListenersEvent reload = loadMod();
        // The only resource is the title font, blank: the stand-in has no game art.
        BufferedImage font = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(font, "png", png);
        class_2960 fontId = class_2960.method_60656("textures/font/ascii.png");
        class_3300 resources = id -> id.equals(fontId)
                ? Optional.of(new class_3298(png.toByteArray())) : Optional.empty();
        reload.listeners.forEach(l -> l.onResourceManagerReload(resources));
        client.method_1507(new class_442());
        Game game = new Game(client.method_22683().method_4490());
        game.frame();
        return game;
    }

    /**
     * Loads the mod as NeoForge does: reads its id and version from neoforge.mods.toml, constructs
     * its {@code @Mod} class with a mod bus and container, then posts the registration and
     * client-setup events and runs the set-up work on the client thread.
     */
    private static RegisterClientReloadListenersEvent loadMod() throws IOException, ReflectiveOperationException {
        String toml;
        try (InputStream in = Game.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) throw new IOException("META-INF/neoforge.mods.toml not found");
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Class<?> type = Class.forName(MOD_CLASS);
        if (!type.getAnnotation(Mod.class).value().equals(tomlValue(toml, "modId"))) {
            throw new IllegalStateException(MOD_CLASS + " is not the mod of neoforge.mods.toml");
        }
        DefaultArtifactVersion version = new DefaultArtifactVersion(tomlValue(toml, "version"));
        IEventBus modBus = BusBuilder.builder().build();
        type.getConstructor(IEventBus.class, ModContainer.class)
                .newInstance(modBus, new ModContainer(() -> version) {});
        modBus.post(new RegisterKeyMappingsEvent());
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());
        modBus.post(new FMLClientSetupEvent());
        class_310.method_1551().runTasks();
        return reload;
    }

    /** The first {@code key = "value"} of the file. */
    private static String tomlValue(String toml, String key) {
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        if (!m.find()) throw new IllegalStateException("neoforge.mods.toml has no " + key);
        return m.group(1);
    }

    /** Whether the game runs on; a stop the client asked for ({@code method_1592}) quits it here. */
    public boolean running() {
        if (running && client.stopping()) quit();
        return running;
    }

    /** The strings drawn in the last frame, at their screen positions. */
    public List<class_332.Text> drawn() {
        return drawn;
    }

    /**
     * One frame: runs the client tasks and the ticks that are due, places the camera at the
     * player's eyes when in a world, then posts {@link RenderFrameEvent.Pre}, renders the open screen, posts {@link RenderGuiEvent.Post} and
     * {@link RenderFrameEvent.Post}, and swaps the window's buffers (at most 60 frames a second).
     */
    public void frame() {
        GLFW.glfwPollEvents();
        if (GLFW.glfwWindowShouldClose(window)) {
            quit();
            return;
        }
        client.runTasks();
        for (int n = 0; n < 10 && System.nanoTime() >= nextTick; n++) {
            ticks++;
            nextTick += TICK_NANOS;
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        // After a stall the game goes on from now instead of catching up.
        nextTick = Math.max(nextTick, System.nanoTime() - TICK_NANOS);
        float partialTick = 1f - (nextTick - System.nanoTime()) / (float) TICK_NANOS;
        if (client.field_1724 != null) client.field_1773.method_19418().follow(client.field_1724);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        GL11.glClearColor(0.1f, 0.1f, 0.12f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        class_332 ctx = new class_332();
        class_437 screen = client.field_1755;
        if (screen != null) screen.method_25394(ctx, (int) mouseX, (int) mouseY, partialTick);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(ctx, DELTA));
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        drawn = ctx.drawn;
        GLFW.glfwSwapBuffers(window);
        long wait = lastFrame + FRAME_NANOS - System.nanoTime();
        if (wait > 0) LockSupport.parkNanos(wait);
        lastFrame = System.nanoTime();
    }

    /**
     * Runs one command line (see README): each input event is followed by a frame, so the open
     * screen sees it as it would in the game. Output and errors go to standard output.
     */
    public void command(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> frame();
                case "key" -> key(a[1]);
                case "type" -> {
                    for (char c : line.trim().substring(4).strip().toCharArray()) {
                        if (client.field_1755 != null) client.field_1755.method_25400(c, 0);
                    }
                    frame();
                }
                case "click" -> {
                    int button = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                    moveMouse(num(a[1]), num(a[2]));
                    mouse(button, true);
                    mouse(button, false);
                }
                case "drag" -> {
                    double x1 = num(a[1]), y1 = num(a[2]), x2 = num(a[3]), y2 = num(a[4]);
                    moveMouse(x1, y1);
                    mouse(0, true);
                    for (int i = 1; i <= 5; i++) moveMouse(x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
                    mouse(0, false);
                }
                case "scroll" -> {
                    moveMouse(num(a[1]), num(a[2]));
                    if (client.field_1755 != null) client.field_1755.method_25401(mouseX, mouseY, 0, num(a[3]));
                    frame();
                }
                case "drop" -> {
                    List<Path> paths = new ArrayList<>();
                    for (int i = 1; i < a.length; i++) paths.add(Path.of(a[i]).toAbsolutePath());
                    if (client.field_1755 != null) client.field_1755.method_29638(paths);
                    frame();
                }
                case "wait" -> {
                    long end = ticks + Long.parseLong(a[1]);
                    while (running() && ticks < end) frame();
                }
                case "screen" -> {
                    class_437 s = client.field_1755;
                    System.out.println("screen " + (s == null ? "none" : s.getClass().getName()));
                    for (class_332.Text t : drawn) System.out.println("  " + t.x() + " " + t.y() + " " + t.text());
                }
                case "join" -> {
                    if (client.field_1687 != null) leave();
                    client.join();
                    frame();
                }
                case "leave" -> {
                    leave();
                    frame();
                }
                case "move" -> {
                    inWorld();
                    client.field_1724.method_5814(num(a[1]), num(a[2]), num(a[3]));
                    frame();
                }
                case "setblock" -> {
                    inWorld();
                    class_2960 id = class_2960.method_12829(a[4]);
                    if (id == null) throw new IllegalArgumentException("not a block id: " + a[4]);
                    client.field_1687.method_8652(new class_2338((int) num(a[1]), (int) num(a[2]), (int) num(a[3])),
                            class_7923.field_41175.method_10223(id).method_9564(), 3);
                    frame();
                }
                case "quit" -> quit();
                default -> System.out.println("Unknown command: " + a[0]
                        + " (key type click drag scroll drop wait screen join leave move setblock quit)");
            }
        } catch (RuntimeException e) {
            System.out.println("Command failed: " + line.trim() + ": " + e);
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /**
     * A key press, e.g. {@code m}, {@code escape}, {@code ctrl+shift+z}: to the open screen, else
     * to the key bindings.
     */
    private void key(String spec) {
        int mods = 0;
        String[] parts = spec.toLowerCase(Locale.ROOT).split("\\+");
        for (int i = 0; i < parts.length - 1; i++) {
            mods |= switch (parts[i]) {
                case "shift" -> GLFW.GLFW_MOD_SHIFT;
                case "ctrl" -> GLFW.GLFW_MOD_CONTROL;
                case "alt" -> GLFW.GLFW_MOD_ALT;
                case "super" -> GLFW.GLFW_MOD_SUPER;
                default -> throw new IllegalArgumentException("unknown modifier " + parts[i]);
            };
        }
        String name = parts[parts.length - 1];
        int key;
        try {
            key = GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT)).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25404(key, GLFW.glfwGetKeyScancode(key), mods);
        } else {
            class_304.press(key);
        }
        frame();
    }

    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        frame();
    }

    /** A mouse button press or release at the cursor, to the open screen. */
    private void mouse(int button, boolean press) {
        class_437 s = client.field_1755;
        if (s != null) {
            if (press) s.method_25402(mouseX, mouseY, button);
            else s.method_25406(mouseX, mouseY, button);
        }
        frame();
    }

    private void inWorld() {
        if (client.field_1687 == null) throw new IllegalStateException("not in a world (join first)");
    }

    /** Leaves the world: posts {@link ClientPlayerNetworkEvent.LoggingOut}, then back to the title. */
    private void leave() {
        inWorld();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.leave();
    }

    /** Leaves the world if in one, then posts {@link GameShuttingDownEvent}; the loop ends. */
    public void quit() {
        if (!running) return;
        running = false;
        if (client.field_1687 != null) leave();
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
    }
}
