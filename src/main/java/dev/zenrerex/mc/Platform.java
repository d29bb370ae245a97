/*
 * Loader-specific paths and names are reached through a static holder. The loader entry point
 * stores an instance with Holder.set, and get() returns it to any caller but throws until it has
 * been set.
 */
package dev.zenrerex.mc;

/**
 * 加载程序相关功能的接口。当前实现通过 {@link Holder#set(Platform)} 设置。
 */
public interface Platform {
    java.nio.file.Path gameDir();

    java.nio.file.Path configDir();

    String modVersion();

    String loaderName();

    /** 返回当前平台；尚未设置时抛出异常。 */
    static Platform get() {
        if (Holder.current == null) throw new IllegalStateException("ZenreRex platform not initialised");
        return Holder.current;
    }

    final class Holder {
        private static Platform current;

        private Holder() {
        }

        public static void set(Platform p) {
            current = p;
        }
    }
}
