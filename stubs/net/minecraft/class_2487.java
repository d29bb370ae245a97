// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** An NBT compound of named strings and ints. */
public class class_2487 implements class_2520 {
    final Map<String, Object> entries = new LinkedHashMap<>();

    public void method_10582(String key, String value) {
        entries.put(key, value);
    }

    /** The string, or "" if there is none. */
    public String method_10558(String key) {
        return entries.get(key) instanceof String s ? s : "";
    }

    public void method_10569(String key, int value) {
        entries.put(key, value);
    }

    /** The int, or 0 if there is none. */
    public int method_10550(String key) {
        return entries.get(key) instanceof Integer i ? i : 0;
    }
}
