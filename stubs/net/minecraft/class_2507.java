// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/** Writes and reads compounds, in the stand-in's own simple encoding (not the game's). */
public final class class_2507 {
    private static final int COMPOUND = 'C', STRING = 's', INT = 'i';

    public static void method_10628(class_2487 nbt, DataOutput out) throws IOException {
        out.writeByte(COMPOUND);
        out.writeInt(nbt.entries.size());
        for (Map.Entry<String, Object> e : nbt.entries.entrySet()) {
            out.writeUTF(e.getKey());
            if (e.getValue() instanceof Integer i) {
                out.writeByte(INT);
                out.writeInt(i);
            } else {
                out.writeByte(STRING);
                out.writeUTF((String) e.getValue());
            }
        }
    }

    /** Throws IOException on anything it did not write. */
    public static class_2487 method_10627(DataInput in) throws IOException {
        if (in.readByte() != COMPOUND) throw new IOException("Not a compound");
        class_2487 nbt = new class_2487();
        int size = in.readInt();
        if (size < 0) throw new IOException("Bad size " + size);
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            switch (in.readByte()) {
                case INT -> nbt.method_10569(key, in.readInt());
                case STRING -> nbt.method_10582(key, in.readUTF());
                default -> throw new IOException("Bad entry " + key);
            }
        }
        return nbt;
    }
}
