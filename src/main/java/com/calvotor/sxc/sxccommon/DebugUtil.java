/*
 * Thin wrappers that pass tag, message and throwable straight to android.util.Log at debug or
 * warning level, adding no filtering or formatting.
 */
package com.calvotor.sxc.sxccommon;

public class DebugUtil {

    /**
     * Writes to android.util.Log under the caller's tag.
     */
    public static class Log {
        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        public static void d(String tag, String msg, Throwable tr) {
            android.util.Log.d(tag, msg, tr);
        }

        public static void w(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, msg, tr);
        }
    }
}
