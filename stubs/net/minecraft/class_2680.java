// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A block state. */
public final class class_2680 {
    private final class_2248 block;

    class_2680(class_2248 block) {
        this.block = block;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return false;
    }

    public int method_26213() {
        return 0;
    }

    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    public class_2464 method_26217() {
        return class_2464.field_11458;
    }

    public class_3610 method_26227() {
        return class_3610.EMPTY;
    }

    public boolean method_27852(class_2248 block) {
        return this.block == block;
    }

    public boolean method_31709() {
        return false;
    }
}
