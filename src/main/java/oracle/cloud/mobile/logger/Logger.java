package oracle.cloud.mobile.logger;

import android.util.Log;

/**
 * Logging used by the library; hands each message on to {@code android.util.Log}.
 */
public class Logger {

    /**
     * Tag and message pass to Log unchanged; each level maps to the matching Log method.
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
