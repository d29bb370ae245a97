// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A resource: its bytes. */
public class class_3298 {
    private final byte[] data;

    public class_3298(byte[] data) {
        this.data = data;
    }

    public InputStream method_14482() {
        return new ByteArrayInputStream(data);
    }
}
