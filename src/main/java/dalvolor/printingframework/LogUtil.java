/*
 * Writes error messages to the Android log under one fixed tag, prefixed with the calling method's
 * name and line number read from the current stack trace; formatMessage builds that prefix.
 */
package dalvolor.printingframework;

import android.util.Log;

public class LogUtil {


    private static boolean enabled = true;

    public static void error(final String className, final String log) {
        // The frame is read at a fixed depth, so error must be called straight from the code whose
        // location should be reported.
        StackTraceElement ste = Thread.currentThread()
                .getStackTrace()[3];

        Log.e("KMPrintService", formatMessage(className, ste.getMethodName(), ste.getLineNumber(), log));
    }

    public static void debug(final String className, final String log) {
        if (enabled & false) {
            StackTraceElement ste = Thread.currentThread()
                    .getStackTrace()[3];

            Log.d("KMPrintService", formatMessage(className, ste.getMethodName(), ste.getLineNumber(), log));
        }
    }


    private static String formatMessage(final String className, final String methodName, final int lineNo, final String log) {
        StringBuffer result = new StringBuffer();

        result.append("[").append(className).append(".").append(methodName).append("()][").append("line:" + lineNo).append("]").append(log);

        return result.toString();
    }

}
