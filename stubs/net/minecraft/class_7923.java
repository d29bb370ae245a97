// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The built-in registries; their entries register themselves as their holder classes load. */
public final class class_7923 {
    public static final class_2370<class_2248> field_41175 = new class_2370<>("air");
    public static final class_2370<class_1299<?>> field_41177 = new class_2370<>(null);
    public static final class_2370<class_1792> field_41178 = new class_2370<>("air");
    public static final class_2370<class_2396<?>> field_41180 = new class_2370<>(null);

    static {
        // Loads the holders, so a lookup finds every entry whichever class is touched first.
        for (Class<?> holder : new Class<?>[] {class_2246.class, class_1299.class, class_1802.class, class_2398.class}) {
            try {
                Class.forName(holder.getName(), true, holder.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
