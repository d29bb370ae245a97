/*
 * Sends messages to the java.util.logging logger named "ZenreRex": info and warn fill placeholders
 * through format, and error passes the throwable to the logger.
 */
package dev.zenrerex.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The mod's one logger; messages take {@code {}} placeholders, filled left to right. */
public final class Log {
    private static final Logger LOG = Logger.getLogger("ZenreRex");

    private Log() {
    }

    public static void info(String fmt, Object... a) {
        LOG.info(format(fmt, a));
    }

    public static void warn(String fmt, Object... a) {
        LOG.warning(format(fmt, a));
    }

    public static void error(String msg, Throwable t) {
        LOG.log(Level.SEVERE, msg, t);
    }

    static String format(String fmt, Object... a) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        // Each argument fills the next {}, so format("a {} b {}", 1) gives "a 1 b {}". Arguments
        // beyond the last placeholder are ignored, and the rest of fmt is appended unchanged.
        for (Object o : a) {
            int at = fmt.indexOf("{}", from);
            if (at < 0) break;
            sb.append(fmt, from, at).append(o);
            from = at + 2;
        }
        return sb.append(fmt.substring(from)).toString();
    }
}
