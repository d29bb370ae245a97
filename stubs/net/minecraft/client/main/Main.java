// Stand-in for Minecraft (not the real game): the game's main class.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

/**
 * Starts the stand-in game with the mod ({@link Game}) and runs it, taking one command a line
 * from standard input; the end of the input quits. Argument: {@code --gameDir <dir>} (default:
 * the working directory).
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 1 && args[0].equals("--gameDir") ? args[1] : "");
        Game game = Game.start(gameDir);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("quit");
        }, "Commands");
        reader.setDaemon(true);
        reader.start();
        while (game.running()) {
            String line = lines.poll();
            if (line != null) game.command(line);
            else game.frame();
        }
        GLFW.glfwDestroyWindow(class_310.method_1551().method_22683().method_4490());
        GLFW.glfwTerminate();
    }
}
