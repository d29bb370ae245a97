// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A mob (every non-player entity type of the stand-in); can be a baby. */
public class class_1308 extends class_1309 {
    private boolean baby;

    public class_1308(class_1299<?> type) {
        super(type);
    }

    @Override
    public boolean method_6109() {
        return baby;
    }

    public void method_7217(boolean baby) {
        this.baby = baby;
    }
}
