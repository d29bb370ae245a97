// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Game options. */
public class class_315 {
    public boolean field_1837;
    public boolean field_1842;
    public class_1157 field_1875;
    public boolean field_41785;
    private final class_7172<Double> gamma = new class_7172<>(0.5);

    public void method_1640() {
    }

    public class_7172<Double> method_42473() {
        return gamma;
    }
}
