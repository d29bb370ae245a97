// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** Particle types, registered by id, and the codec of particle options. */
public final class class_2398 {
    public static final class_2400 field_11240 = class_7923.field_41180.add("flame", new class_2400());
    public static final class_2400 field_11251 = class_7923.field_41180.add("smoke", new class_2400());

    /** Particle options as an NBT compound {type: id}; NBT formats only (the stand-in has no other). */
    public static final Codec<class_2394> field_25125 = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2394 input) {
            class_2960 id = class_7923.field_41180.method_10221(input.method_10295());
            if (id == null) return DataResult.error(() -> "Unregistered particle type");
            class_2487 nbt = new class_2487();
            nbt.method_10582("type", id.toString());
            return DataResult.success((T) nbt);
        }

        @Override
        public <T> DataResult<class_2394> parse(DynamicOps<T> ops, T input) {
            class_2960 id = input instanceof class_2487 nbt ? class_2960.method_12829(nbt.method_10558("type")) : null;
            return id != null && class_7923.field_41180.method_10223(id) instanceof class_2400 type
                    ? DataResult.success(type) : DataResult.error(() -> "Unknown particle " + input);
        }
    };
}
