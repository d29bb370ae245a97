// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * The create-world screen: its world creator and a Create button, which saves the new world's
 * folder and joins it (as the stand-in's flat world, {@link class_310#join()}).
 */
public class class_525 extends class_437 {
    private final class_310 client;
    private final class_8100 creator = new class_8100();

    private class_525(class_310 client) {
        super(class_2561.method_43471("selectWorld.create"));
        this.client = client;
    }

    /** Shows the create-world screen. */
    public static void method_31130(class_310 client, class_437 parent) {
        client.method_1507(new class_525(client));
    }

    public class_8100 method_48657() {
        return creator;
    }

    @Override
    protected void method_25426() {
        addChild(class_4185.method_46430(class_2561.method_43471("selectWorld.create"), b -> create())
                .method_46434(width / 2 - 155, height - 28, 150, 20).method_46431());
    }

    private void create() {
        try {
            Files.createDirectories(client.method_1586().method_19636().resolve(creator.name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        client.join();
    }
}
