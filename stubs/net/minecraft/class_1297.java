// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity: a stable id, a UUID, a type and a position. */
public abstract class class_1297 {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final class_1299<?> type;
    double x, y, z;

    protected class_1297(class_1299<?> type) {
        this.type = type;
    }

    public int method_5628() {
        return id;
    }

    public class_2487 method_5647(class_2487 nbt) {
        return nbt;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5797() {
        return null;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public boolean method_16914() {
        return false;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23320() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public boolean method_31481() {
        return false;
    }

    public float method_36454() {
        return 0;
    }
}
