/*
 * Wraps android.util.Log at four levels behind one static switch. Each method drops the message
 * when logging is off or the message is null, and otherwise passes tag and message straight
 * through.
 */
package ir.pritevel.khaneyema;

import android.util.Log;

public class Logger {

    private static boolean isLoggerOn = true;

    public static void i(String tag, String msg) {

        if (!isLoggerOn)
            return;

        if (msg == null)
            return;

        Log.i(tag, msg);

    }

    public static void e(String tag, String msg) {

        if (!isLoggerOn)
            return;

        if (msg == null)
            return;

        Log.e(tag, msg);

    }

    public static void d(String tag, String msg) {

        if (!isLoggerOn)
            return;

        if (msg == null)
            return;

        Log.d(tag, msg);

    }

    public static void w(String tag, String msg) {

        if (!isLoggerOn)
            return;

        if (msg == null)
            return;

        Log.w(tag, msg);

    }



}
