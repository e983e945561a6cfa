/*
 * Reads the upload server settings from one private shared-preferences file and runs an upload
 * through a static task slot. uploadFile starts the task on the AsyncTask thread pool and blocks
 * until it has a result. cancelUpload, called from another thread, cancels whatever task the slot
 * holds at that moment.
 */
package com.dalvolor.paragonserver.paragonserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Upload server settings, stored by the page through the NVDataManager plugin, and the upload
 * that runs on it.
 */
public class ParagonStore {
    /** NVDataManager's preferences file. */
    private static final String PREFS_NAME = "kmmp_prefs";
    /** "true" when the upload server printer is offered. */
    public static final String KEY_USE_PARAGON = "useParagon";
    /** JSON with serverAddress, displayName, userName and password. */
    public static final String KEY_PARAGON_INFORMATION = "paragonInformation";

    /**
     * Set only while uploadFile waits on its task, so cancelUpload has a target; the finally block
     * clears it.
     */
    private static UploadTask currentTask = null;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getUseParagon(Context context) {
        // Only the exact string "true" counts, and a missing key reads as "false".
        return "true".equals(prefs(context).getString(KEY_USE_PARAGON, "false"));
    }

    public static String getParagonInformation(Context context) {
        // Gives the empty string when nothing is stored.
        return prefs(context).getString(KEY_PARAGON_INFORMATION, "");
    }

    /**
     * Posts the file on a background thread and waits for the answer; null when it was cancelled
     * or failed.
     */
    public static ServerResponse uploadFile(String url, String credentials, String label, String filePath, boolean useColor, boolean useDuplex) {
        UploadTask task = new UploadTask(url, credentials, label, filePath, false, false);
        currentTask = task;
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Blocks this thread until the task ends. A cancel makes get throw, and the catch
            // turns that into null.
            return (ServerResponse) task.get();
        } catch (Exception e) {
            return null;
        } finally {
            currentTask = null;
        }
    }

    public static void cancelUpload() {
        // Read once into a local, so the null check and the cancel see the same task even if
        // uploadFile clears the field in between.
        UploadTask task = currentTask;
        if (task != null) {
            task.cancel(true);
        }
    }
}
