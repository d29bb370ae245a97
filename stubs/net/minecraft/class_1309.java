// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/** A living entity: equipment, limb animation, hand swing and hurt/death times. */
public abstract class class_1309 extends class_1297 {
    public final class_8080 field_42108 = new class_8080();
    public float field_6229;
    public float field_6251;
    public class_1268 field_6266;
    public int field_6235;
    public int field_6213;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    protected class_1309(class_1299<?> type) {
        super(type);
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    public boolean method_6109() {
        return false;
    }

    public boolean method_6115() {
        return false;
    }

    public boolean method_6128() {
        return false;
    }
}
