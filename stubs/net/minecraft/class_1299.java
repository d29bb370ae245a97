// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.function.Function;

/** An entity type, registered by id, that creates its entities (players are not created by type). */
public final class class_1299<T extends class_1297> {
    public static final class_1299<?> field_6085 = add("cow", class_1308::new);
    public static final class_1299<?> field_6093 = add("pig", class_1308::new);
    public static final class_1299<?> field_6115 = add("sheep", class_1308::new);
    public static final class_1299<?> field_6132 = add("chicken", class_1308::new);
    public static final class_1299<?> field_6139 = add("horse", class_1308::new);
    static final class_1299<class_1541> TNT = add("tnt", type -> new class_1541(null, 0, 0, 0, null));
    static final class_1299<class_1657> PLAYER = add("player", type -> null);
    private final Function<class_1299<T>, T> factory;

    private class_1299(Function<class_1299<T>, T> factory) {
        this.factory = factory;
    }

    private static <T extends class_1297> class_1299<T> add(String path, Function<class_1299<T>, T> factory) {
        return class_7923.field_41177.add(path, new class_1299<>(factory));
    }

    /** A new entity of this type, or null. */
    public T method_5883(class_1937 world) {
        return factory.apply(this);
    }

    /** A new entity of this type at the block's centre, spawned into the world; or null. */
    public T method_47821(class_3218 world, class_2338 pos, class_3730 reason) {
        T entity = method_5883(world);
        if (entity == null) return null;
        entity.method_5814(pos.x + 0.5, pos.y, pos.z + 0.5);
        world.method_8649(entity);
        return entity;
    }
}
